/*
 * Holds one room's invite details, the viewer's role and nickname, and member counts.
 */
package com.calleren.setlog

data class Room(
    val id: String,
    val name: String,
    val inviteCode: String,
    val inviteToken: String,
    val isOwner: Boolean,
    val nickname: String,
    val notify: Boolean,
    val memberCount: Int,
    val postedNow: Int,
)
