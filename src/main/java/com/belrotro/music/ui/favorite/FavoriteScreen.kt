/*
 * Feeds the favorite songs flow into the shared SongListPage with a fixed title and empty text;
 * play and remove go straight to view-model methods by reference.
 */
package com.belrotro.music.ui.favorite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrotro.music.ui.MainViewModel
import com.belrotro.music.ui.profile.SongListPage

/** 我的喜欢：点击播放（整个列表作为队列），可取消喜欢。 */
@Composable
fun FavoriteScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val songs by viewModel.favoriteSongs.collectAsStateWithLifecycle()
    SongListPage(
        viewModel = viewModel,
        title = "我的喜欢",
        songs = songs,
        emptyText = "还没有喜欢的歌曲",
        onBack = onBack,
        onPlay = viewModel::playFavoriteSong,
        onRemove = viewModel::removeFavorite,
    )
}
