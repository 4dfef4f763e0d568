/*
 * Holds one text or voice comment; every field has a default, so a no-argument constructor exists.
 */
package com.telvirel.rtmp

data class Comment(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val avatarUrl: String = "",
    val content: String = "",
    val timestamp: Long = 0,
    // 语音评论字段
    val isVoiceComment: Boolean = false,
    val voiceDuration: String = "",
    val voiceUrl: String = ""
)
