package com.belrotro.music.data.model

/**
 * 歌曲详情：歌词（可为空）与封面（可为 null）。
 */
data class SongDetail(
    val lyrics: List<LyricLine> = emptyList(),
    val artwork: String? = null,
)
