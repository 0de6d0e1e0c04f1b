/*
 * Per-day summary built by Api.days; daysLeft is 0 when the server omits it.
 */
package com.calleren.setlog

data class DayInfo(val day: String, val count: Int, val finished: Boolean, val daysLeft: Int)
