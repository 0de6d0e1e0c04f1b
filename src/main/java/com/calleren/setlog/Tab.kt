/*
 * Lists the screen's tabs in display order with their Korean labels.
 */
package com.calleren.setlog

enum class Tab(val label: String) {
    TODAY("오늘"),
    CHAT("채팅"),
    PAST("지난 하루"),
    SETTINGS("방 설정"),
}
