package com.belrotro.music.ui.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.belrotro.music.data.model.Playlist
import com.belrotro.music.ui.MainViewModel

/** 发现页：每日推荐、热歌榜预览、热门歌单。 */
@Composable
fun DiscoverScreen(
    viewModel: MainViewModel,
    onPlaylistClick: (Playlist) -> Unit,
    onMusicChartClick: () -> Unit,
) {
    val discoverState = viewModel.discover.collectAsStateWithLifecycle()
    val favIdsState = viewModel.favoritePlaylistIds.collectAsStateWithLifecycle()
    val state by discoverState
    LaunchedEffect(Unit) { viewModel.loadDiscover() }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("发现", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (state.isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                IconButton(onClick = { viewModel.loadDiscover(force = true) }) { Icon(Icons.Filled.Refresh, contentDescription = "刷新") }
            }
        }
        state.error?.let { error ->
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                    TextButton(onClick = { viewModel.loadDiscover(force = true) }) { Text("重试") }
                }
            }
        }
        if (state.recommend.isNotEmpty()) {
            item {
                SectionTitle("每日推荐")
            }
            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The list and the favorite set are read inside the LazyRow content rather than in
                    // the item itself. Keying by playlist.id keeps each card's state with its playlist
                    // when the list reorders. Ids must be unique, or LazyRow throws.
                    val recommend = discoverState.value.recommend
                    items(
                        recommend.size,
                        key = IndexedKey({ (it as Playlist).id }, recommend),
                        contentType = IndexedContentType(NullContentType, recommend),
                    ) { index ->
                        val playlist = recommend[index]
                        val isFav = favIdsState.value.contains(playlist.id)
                        // Both callbacks capture this item's playlist, so each card always acts on its own
                        // playlist.
                        RecommendCard(
                            playlist,
                            isFav,
                            remember(viewModel, playlist) { ToggleFavoriteAction(viewModel, playlist) },
                            remember(onPlaylistClick, playlist) { OpenPlaylistAction(onPlaylistClick, playlist) },
                        )
                    }
                }
            }
        }
        state.chart?.let { chart ->
            item {
                SectionTitle("热歌榜")
            }
            item {
                // onMusicChartClick takes no argument, so the chart it opens is fixed by whoever built
                // this item.
                MusicChartCard(
                    chart,
                    onMusicChartClick
                )
            }
        }
        if (state.hot.isNotEmpty()) {
            item {
                SectionTitle("热门歌单")
            }
            val hotRows = state.hot.chunked(2)
            items(hotRows, key = { row -> row.joinToString(",") { it.id } }, contentType = NullContentType) { row ->
                // One row of hot playlist cards; a lone card is padded with a spacer so it keeps half the width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { p ->
                        val fav = favIdsState.value.contains(p.id)
                        // Keyed on the view model and playlist so the lambdas keep their identity across
                        // recompositions and HotCard can skip when nothing changed.
                        val onToggle: () -> Unit = remember(viewModel, p) { ToggleFavoriteAction(viewModel, p) }
                        val onOpen: () -> Unit = remember(onPlaylistClick, p) { OpenPlaylistAction(onPlaylistClick, p) }
                        HotCard(
                            playlist = p,
                            isFavorite = fav,
                            onToggleFavorite = onToggle,
                            modifier = Modifier.weight(1f),
                            onOpen = onOpen,
                        )
                    }
                    // Same weight as each card, so a lone card takes half the row; rows of two or more get no
                    // filler.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
