/*
 * Draws one song line with cover, title, a subtitle and an optional playing label; isPlaying alone
 * drives the accent color, the title weight and the label. The caller's modifier is applied first,
 * then full width, click handling and padding.
 */
package com.belrotro.music.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belrotro.music.data.model.Song
import com.belrotro.music.ui.components.CoverImage

/** 歌曲行：封面、歌名、歌手 · 专辑；正在播放的一行以主色标出。 */
@Composable
fun SongRow(song: Song, isPlaying: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val accent = if (isPlaying) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
    // clickable sits before padding, so the vertical padding is part of the tap area.
    Row(
        modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverImage(song.artwork, Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                song.title,
                color = accent,
                fontWeight = if (isPlaying) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank parts are dropped before joining: artist "A" with album "" gives "A", and both
            // blank gives an empty line.
            Text(
                listOf(song.artist, song.album).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The label appears only on the playing row and uses the same accent color as the title.
        if (isPlaying) Text("正在播放", style = MaterialTheme.typography.labelSmall, color = accent)
    }
}
