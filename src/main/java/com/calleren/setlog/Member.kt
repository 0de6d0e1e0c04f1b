package com.calleren.setlog

/** 방 멤버 */
data class Member(val publicId: String, val nickname: String, val isOwner: Boolean)
