package com.belrotro.music.data.model

/**
 * 榜单：名称、封面（可为空）、简介与歌曲列表。
 */
data class MusicChart(
    val name: String,
    val coverUrl: String? = null,
    val desc: String = "",
    val songs: List<NeteaseSong> = emptyList()
)
