/*
 * Holds one shared post: its hour slot, media type, author nickname, comment count and reactions.
 */
package com.calleren.setlog

data class Post(
    val id: String,
    val hour: Int,
    val type: String,
    val publicId: String,
    val nickname: String?,
    val mine: Boolean,
    val commentCount: Int,
    val reactions: List<Reaction>,
) {
    /**
     * Only the exact MIME string "video/mp4" counts as video.
     */
    val isVideo: Boolean get() = type == "video/mp4"
}
