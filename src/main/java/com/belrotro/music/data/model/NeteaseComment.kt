package com.belrotro.music.data.model

/**
 * 网易云单条评论。
 */
data class NeteaseComment(
    val id: Long = 0,
    val nickname: String,
    val avatarUrl: String? = null,
    val content: String,
    val likedCount: Long = 0,
    val time: Long = 0
)
