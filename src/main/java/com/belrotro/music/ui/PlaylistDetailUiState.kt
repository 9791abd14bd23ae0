/*
 * Playlist detail state: the playlist's raw songs, their library matches keyed by neteaseId,
 * loading status and an optional error message.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.model.NeteaseSong
import com.belrotro.music.data.model.Playlist
import com.belrotro.music.data.model.Song

data class PlaylistDetailUiState(
    val playlist: Playlist? = null,
    val songs: List<NeteaseSong> = emptyList(),      // 歌单中的原始网易云歌曲
    val mapped: Map<String, Song> = emptyMap(),      // neteaseId → 曲库映射
    val isLoading: Boolean = false,
    val error: String? = null
)
