/*
 * Captures a view model and a playlist, giving a card a click handler that takes no arguments and
 * hands that playlist to the view model's toggle call.
 */
package com.belrotro.music.ui.discover

import com.belrotro.music.data.model.Playlist
import com.belrotro.music.ui.MainViewModel

/**
 * 收藏/取消收藏歌单点击：`viewModel.toggleFavoritePlaylist(playlist)`。
 *
 * 用作 [com.belrotro.music.ui.discover.RecommendCard] 的收藏点击回调。
 */
internal class ToggleFavoriteAction(
    private val viewModel: MainViewModel,
    private val playlist: Playlist,
) : () -> Unit {
    override fun invoke() {
        // Repeated clicks reuse the same captured playlist, and the view model decides the
        // outcome.
        viewModel.toggleFavoritePlaylist(playlist)
    }
}
