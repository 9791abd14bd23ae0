/*
 * Immutable discover screen state holding recommended and hot playlists, an optional chart, a
 * loading flag and an error message.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.model.MusicChart
import com.belrotro.music.data.model.Playlist

data class DiscoverUiState(
    val recommend: List<Playlist> = emptyList(),
    val chart: MusicChart? = null,
    val hot: List<Playlist> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
)
