package com.belrotro.music.ui.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belrotro.music.data.model.Playlist
import com.belrotro.music.ui.MainViewModel

// One row of hot playlist cards; a lone card is padded with a spacer so it keeps half the width.
@Composable
internal fun LazyItemScope.DiscoverScreenItemContent(
    items: List<List<Playlist>>,
    index: Int,
    viewModel: MainViewModel,
    onOpenPlaylist: (Playlist) -> Unit,
    favIds: State<Set<Long>>,
) {
    // index must lie within items; an out-of-range index throws.
    val row = items[index]
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        row.forEach { p ->
            val fav = favIds.value.contains(p.id)
            // Keyed on the view model and playlist so the lambdas keep their identity across
            // recompositions and HotCard can skip when nothing changed.
            val onToggle = remember(viewModel, p) { { viewModel.toggleFavorite(p) } }
            val onOpen = remember(onOpenPlaylist, p) { { onOpenPlaylist(p) } }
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
