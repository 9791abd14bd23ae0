package com.belrotro.music.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue

import com.belrotro.music.data.model.Song
import com.belrotro.music.ui.MainViewModel

private class HomeItemContent(
    private val items: List<Song>,
    private val viewModel: MainViewModel,
    private val playerStateDelegate: State<PlayerState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Reading the state during composition makes the row recompose when playback changes.
        val ps by playerStateDelegate
        val current = ps.song
        // Compared by id, so a different Song object with the same id still shows as playing.
        val isPlaying = current?.id == item.id
        SongRow(
            song = item,
            isPlaying = isPlaying,
            onClick = { viewModel.playSearchSong(index) },
        )
        // A divider follows every row, including the last one.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.16f))
    }
}
