package com.belrotro.music.ui.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.belrotro.music.data.model.Playlist
import com.belrotro.music.ui.DiscoverUiState
import com.belrotro.music.ui.MainViewModel

/**
 * 推荐歌单行的 `item { }` 内容：一个横向 `LazyRow`，每项为推荐歌单卡片。
 *
 * 推荐列表在 `LazyRow` 内容中从 [discoverState] 读取，收藏状态在每项中从 [favIdsState] 读取。
 */
internal class RecommendRowItem(
    private val discoverState: State<DiscoverUiState>,
    private val favIdsState: State<Set<String>>,
    private val viewModel: MainViewModel,
    private val onOpenPlaylist: (Playlist) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content() {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The list and the favorite set are read inside the LazyRow content rather than in
            // Content() itself. Keying by playlist.id keeps each card's state with its playlist
            // when the list reorders. Ids must be unique, or LazyRow throws.
            items(discoverState.value.recommend, key = { it.id }) { playlist ->
                val isFav = favIdsState.value.contains(playlist.id)
                // Both callbacks capture this item's playlist, so each card always acts on its own
                // playlist.
                RecommendCard(
                    playlist,
                    isFav,
                    { viewModel.toggleFavoritePlaylist(playlist) },
                    { onOpenPlaylist(playlist) },
                )
            }
        }
    }
}
