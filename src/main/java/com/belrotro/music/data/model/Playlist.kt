/*
 * Carries a playlist's display summary; the constant below supplies a fixed id.
 */
package com.belrotro.music.data.model

/** 歌单 */
data class Playlist(
    val id: String,
    val name: String,
    val coverUrl: String? = null,
    val playCount: Long = 0,
    val trackCount: Int = 0
)

const val CHART_PLAYLIST_ID = "belrotro_music_chart"
