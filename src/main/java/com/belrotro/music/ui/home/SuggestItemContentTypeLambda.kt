package com.belrotro.music.ui.home

import com.belrotro.music.data.model.SongSuggestion

private class SuggestItemContentTypeLambda(
    private val items: List<SongSuggestion>,
) : (Int) -> Any? {
    // No content type is set; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // An index outside items still throws here, even though null is returned.
        items[index]
        return null
    }
}
