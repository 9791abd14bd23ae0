package com.belrotro.music.ui.home

import com.belrotro.music.data.model.Song

private class HomeItemKeyLambda(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    /**
     * Passes the index and its song to key; index must lie within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
