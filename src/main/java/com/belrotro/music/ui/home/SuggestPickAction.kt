package com.belrotro.music.ui.home

import com.belrotro.music.data.model.SongSuggestion

private class SuggestPickAction(
    private val onPick: (SongSuggestion) -> Unit,
    private val item: SongSuggestion,
) : () -> Unit {
    /**
     * Holds one suggestion, so each row hands its own item to onPick.
     */
    override fun invoke() {
        onPick(item)
    }
}
