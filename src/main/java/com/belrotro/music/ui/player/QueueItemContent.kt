package com.belrotro.music.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belrotro.music.data.model.Song

/**
 * Renders one queue row; the row whose id matches currentSongId gets the arrow and highlight
 * colour.
 */
private class QueueItemContent(
    private val items: List<Song>,
    private val currentSongId: String,
    private val onPick: (Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // index must lie within items, or this lookup throws.
        val song = items[index]
        // Matched by id, so songs sharing an id would all show as current.
        val isCurrent = song.id == currentSongId
        // onPick receives the list position, not the song id.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onPick(index) }.padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (isCurrent) "▶ " else "  ",
                color = Color(0xFFFFD28A),
            )
            // weight(1f) gives the column the width left after the marker, which lets the ellipsis
            // take effect.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = song.title,
                    color = if (isCurrent) Color(0xFFFFD28A) else PlayerText,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = song.artist,
                    color = PlayerTextSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
