package com.belrotro.music.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belrotro.music.data.model.LyricLine

/**
 * Renders one lyric row, picked by index from items.
 */
private class LyricsItemContent(
    private val items: List<LyricLine>,
    private val currentLyricIndex: Int,
    private val karaoke: Boolean,
    private val positionMs: Long,
    private val onSeek: (Long) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val line = items[index]
        val isCurrent = index == currentLyricIndex
        // Karaoke highlighting applies only to the current line, with karaoke on and word timings
        // present; a line with no words falls back to its plain text.
        val displayText: AnnotatedString = if (isCurrent && karaoke && line.words.isNotEmpty()) {
            karaokeLineText(line, positionMs)
        } else {
            AnnotatedString(line.text)
        }
        // Keyed on onSeek and line, so the click object is rebuilt only when either changes, not
        // on every position update.
        val onClick = remember(onSeek, line) { LyricLineClick(onSeek, line) }
        Text(
            text = displayText,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 7.dp),
            color = if (isCurrent) Color(0xFFFFD28A) else PlayerTextSecondary.copy(alpha = 0.7f),
            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            style = if (isCurrent) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
        )
    }
}
