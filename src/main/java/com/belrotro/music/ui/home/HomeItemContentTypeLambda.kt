package com.belrotro.music.ui.home

import com.belrotro.music.data.model.Song

private class HomeItemContentTypeLambda(
    private val items: List<Song>,
) : (Int) -> Any? {
    // No content type is set; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // An index outside items still throws here, even though null is returned.
        items[index]
        return null
    }
}
