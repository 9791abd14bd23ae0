package com.belrotro.music.data.model

/**
 * A page of search results. [isEnd] is true when no further pages follow.
 */
data class SearchPage(
    val songs: List<Song>,
    val isEnd: Boolean,
)
