package com.calleren.setlog

/** 방 채팅 메시지 */
data class Message(val id: String, val publicId: String, val nickname: String?, val text: String, val createdAt: Long)
