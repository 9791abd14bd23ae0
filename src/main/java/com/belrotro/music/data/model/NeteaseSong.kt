package com.belrotro.music.data.model

/** 网易云音乐单曲 */
data class NeteaseSong(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val artwork: String? = null,
    val durationMs: Long = 0
)
