package com.belrotro.music.data.remote

/** 搜索命中的一首歌 */
data class NeteaseSongHit(
    val id: String,
    val name: String,
    val artist: String,
)
