package com.belrotro.music.ui.home

import com.belrotro.music.data.model.SongSuggestion

private class SuggestItemKeyLambda(
    private val key: (Int, SongSuggestion) -> Any,
    private val items: List<SongSuggestion>,
) : (Int) -> Any {
    /**
     * Passes the index and its suggestion to key; index must be within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
