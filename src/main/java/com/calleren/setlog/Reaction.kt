/*
 * Holds one emoji's reaction total and whether the viewer reacted.
 */
package com.calleren.setlog

data class Reaction(val emoji: String, val count: Int, val mine: Boolean)
