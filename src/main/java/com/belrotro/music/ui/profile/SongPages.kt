package com.belrotro.music.ui.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrotro.music.data.model.Quality
import com.belrotro.music.data.model.UserPlaylist
import com.belrotro.music.ui.MainViewModel

/** 最近播放：最近在前，可清空。 */
@Composable
fun RecentScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val songs by viewModel.recentSongs.collectAsStateWithLifecycle()
    SongListPage(
        viewModel = viewModel,
        title = "最近播放",
        songs = songs,
        emptyText = "暂无播放记录",
        onBack = onBack,
        onPlay = viewModel::playRecentSong,
        actions = { if (songs.isNotEmpty()) TextButton(onClick = viewModel::clearRecents) { Text("清空") } },
    )
}

/** 下载管理：显示下载的音质，点击从本地文件播放，可移除。 */
@Composable
fun DownloadsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val songs by viewModel.downloads.collectAsStateWithLifecycle()
    SongListPage(
        viewModel = viewModel,
        title = "下载管理",
        songs = songs,
        emptyText = "暂无下载",
        onBack = onBack,
        onPlay = viewModel::playDownloadSong,
        onRemove = { viewModel.removeDownload(it.id, it.localQuality) },
        extra = { s -> s.localQuality?.let { q -> Quality.entries.firstOrNull { it.apiLevel == q }?.label ?: q } },
    )
}

/** 本地歌单详情：按 id 取歌单的最新内容，点击播放，可移除歌曲。 */
@Composable
fun UserPlaylistScreen(viewModel: MainViewModel, playlist: UserPlaylist, onBack: () -> Unit) {
    val playlists by viewModel.playlists.collectAsStateWithLifecycle()
    val current = playlists.firstOrNull { it.id == playlist.id } ?: playlist
    SongListPage(
        viewModel = viewModel,
        title = current.name,
        songs = current.songs,
        emptyText = "歌单还没有歌曲，在播放页添加",
        onBack = onBack,
        onPlay = { viewModel.playPlaylistSong(current, it) },
        onRemove = { viewModel.removeSongFromPlaylist(current.id, it.id) },
    )
}
