/*
 * Immutable comment record built by Api.comments; nickname is null when the server sends none.
 */
package com.calleren.setlog

data class Comment(val id: String, val text: String, val nickname: String?, val mine: Boolean)
