/*
 * Supplies the pieces of the discover page: a section heading, a favorite heart, two playlist card
 * shells and a chart preview card. The playlist detail screen also uses the heart and
 * playCountText. RecommendCard and HotCard differ only in how their width is set. Both wrap the
 * same PlaylistCardContent in a clickable GlassSurface, so tapping the card opens the playlist
 * while the heart inside reports favorite toggles on its own. No favorite state is kept here;
 * callers pass isFavorite and a callback.
 */
package com.belrotro.music.ui.discover

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belrotro.music.data.model.MusicChart
import com.belrotro.music.data.model.Playlist
import com.belrotro.music.ui.components.CoverImage
import com.belrotro.music.ui.components.GlassSurface
@Composable
internal fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

/** 歌单收藏心形按钮；已收藏为实心。 */
@Composable
internal fun FavoriteHeart(isFavorite: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier, idleTint: Color = Color.White) {
    // Stateless: isFavorite picks the icon, its content description and its tint, so a tap only
    // calls onToggle and the look changes when the caller passes a new value.
    IconButton(onClick = onToggle, modifier = modifier) {
        Icon(
            if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = if (isFavorite) "取消收藏" else "收藏",
            tint = if (isFavorite) Color(0xFFF472B6) else idleTint,
        )
    }
}

/**
 * Integer division truncates: 123456 gives "12万次播放", 10000 gives "1万次播放", and 9999 stays
 * "9999次播放".
 */
internal fun playCountText(count: Long): String =
    if (count >= 10_000) "${count / 10_000}万次播放" else "${count}次播放"

/**
 * Fixed 140dp width, since these cards sit in a horizontal LazyRow that gives them no width bound
 * of their own.
 */
@Composable
internal fun RecommendCard(
    playlist: Playlist,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onOpen: () -> Unit,
) {
    GlassSurface(Modifier.width(140.dp), cornerRadius = 18.dp, onClick = onOpen) {
        PlaylistCardContent(playlist, isFavorite, onToggleFavorite)
    }
}

/**
 * Width comes entirely from modifier; the discover screen passes a weight so two cards share one
 * row.
 */
@Composable
internal fun HotCard(
    playlist: Playlist,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
) {
    GlassSurface(modifier, cornerRadius = 18.dp, onClick = onOpen) {
        PlaylistCardContent(playlist, isFavorite, onToggleFavorite)
    }
}

@Composable
private fun PlaylistCardContent(playlist: Playlist, isFavorite: Boolean, onToggleFavorite: () -> Unit) {
    Column {
        Box {
            // fillMaxWidth with aspect ratio 1 makes the cover a square as wide as the card.
            CoverImage(playlist.coverUrl, Modifier.fillMaxWidth().aspectRatio(1f), iconSize = 36.dp)
            // Placed after the cover inside the Box so it draws on top, in the top-end corner.
            FavoriteHeart(isFavorite, onToggleFavorite, Modifier.align(Alignment.TopEnd))
        }
        // The name wraps to at most two lines, then ends with an ellipsis.
        Text(
            playlist.name,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 8.dp),
        )
        Text(
            playCountText(playlist.playCount),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
        )
    }
}

/** 热歌榜卡片：封面、榜名与前三首。 */
@Composable
internal fun MusicChartCard(chart: MusicChart, onOpenChart: () -> Unit) {
    GlassSurface(Modifier.fillMaxWidth(), cornerRadius = 20.dp, onClick = onOpenChart) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CoverImage(chart.coverUrl, Modifier.size(96.dp).clip(RoundedCornerShape(14.dp)), iconSize = 32.dp)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                // The name is limited to one line with no ellipsis set, so a long name is cut off.
                Text(chart.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // At most the first three songs, numbered from 1; a chart with fewer songs shows
                // fewer lines, and an empty one shows just its name.
                chart.songs.take(3).forEachIndexed { i, s ->
                    Text(
                        "${i + 1}. ${s.title} - ${s.artist}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
