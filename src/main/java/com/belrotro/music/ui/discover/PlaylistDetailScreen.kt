/*
 * Renders whatever playlist the view model's playlistDetail state currently holds; nothing passed
 * in selects it, and this screen starts no loading itself. It combines that state with the
 * favorite id set and the player state into a header, an info card once the playlist is known, any
 * error, a loading spinner, then one row per song. The chart entry, recognised by
 * CHART_PLAYLIST_ID, gets its own title and no favorite heart. Tapping a song passes only its
 * index to playNeteaseSong.
 */
package com.belrotro.music.ui.discover

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.belrotro.music.data.model.CHART_PLAYLIST_ID
import com.belrotro.music.data.model.Song
import com.belrotro.music.ui.MainViewModel
import com.belrotro.music.ui.components.CoverImage
import com.belrotro.music.ui.components.GlassSurface
import com.belrotro.music.ui.favorite.FavoriteBackIcon
import com.belrotro.music.ui.home.SongRow

/** 歌单 / 热歌榜详情：封面、名称、曲目数与歌曲列表，点歌经解析播放。 */
@Composable
fun PlaylistDetailScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val state by viewModel.playlistDetail.collectAsStateWithLifecycle()
    val favIds by viewModel.favoritePlaylistIds.collectAsStateWithLifecycle()
    val playerState by viewModel.playerState.collectAsStateWithLifecycle()
    // Copied to a local val so the null check below smart-casts it; the delegated state property
    // cannot be smart-cast.
    val playlist = state.playlist

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = { FavoriteBackIcon() })
                // Before a playlist is loaded the id is null, so the generic title shows.
                Text(if (playlist?.id == CHART_PLAYLIST_ID) "热歌榜" else "歌单", style = MaterialTheme.typography.titleMedium)
            }
        }
        if (playlist != null) {
            item {
                GlassSurface(Modifier.fillMaxWidth().padding(vertical = 8.dp), cornerRadius = 20.dp) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        CoverImage(playlist.coverUrl, Modifier.size(110.dp).clip(RoundedCornerShape(16.dp)), iconSize = 36.dp)
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(playlist.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // Shows the larger of trackCount and the loaded song count: trackCount
                            // 0 with 50 songs loaded shows 50, trackCount 200 with 50 loaded shows
                            // 200. The play count is appended only when above zero.
                            Text(
                                "${maxOf(playlist.trackCount, state.songs.size)} 首" +
                                    if (playlist.playCount > 0) " · " + playCountText(playlist.playCount) else "",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // 榜单不是真正的歌单，不可收藏
                        if (playlist.id != CHART_PLAYLIST_ID) {
                            // The heart hands the whole playlist object to toggleFavoritePlaylist,
                            // not just its id.
                            FavoriteHeart(playlist.id in favIds, {
                                viewModel.toggleFavoritePlaylist(playlist)
                            }, idleTint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
        // Error, spinner and song rows are separate items, so an error or a running load does not
        // hide songs already in the list.
        state.error?.let { error ->
            item { Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp)) }
        }
        if (state.isLoading) {
            item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
        }
        // Keys join index and id, so repeated song ids still get unique keys. A resolved song in
        // mapped is preferred; otherwise one is built from the raw fields. The click sends the
        // index, so the view model plays from its own list.
        itemsIndexed(state.songs, key = { index, s -> "${index}_${s.id}" }) { index, s ->
            SongRow(
                song = state.mapped[s.id] ?: Song(s.id, s.title, s.artist, s.album, s.artwork, s.id),
                isPlaying = playerState.song?.id == s.id,
                onClick = { viewModel.playNeteaseSong(index) },
            )
            // A divider follows every row, including the last.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.16f))
        }
    }
}
