/*
 * Captures a playlist with its open callback, giving a card a click handler that takes no
 * arguments.
 */
package com.belrotro.music.ui.discover

import com.belrotro.music.data.model.Playlist

/**
 * 推荐歌单打开点击：`onOpenPlaylist(playlist)`。
 *
 * 用作 [com.belrotro.music.ui.discover.RecommendCard] 的点击回调。
 */
internal class OpenPlaylistAction(
    private val onOpenPlaylist: (Playlist) -> Unit,
    private val playlist: Playlist,
) : () -> Unit {
    override fun invoke() {
        // Every click passes the playlist captured at construction.
        onOpenPlaylist(playlist)
    }
}
