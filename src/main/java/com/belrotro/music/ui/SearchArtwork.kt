package com.belrotro.music.ui

import com.belrotro.music.data.model.NeteaseSong

// Searches by title and first artist; prefers a hit with the same title and a cover, else any hit with a cover.
internal suspend fun MainViewModel.searchArtwork(song: NeteaseSong, found: MutableMap<String, String>) {
    // Only the artist text before the first '/' is used, so "A/B" becomes "A".
    val query = listOf(song.title, song.artist.substringBefore('/')).filter { it.isNotBlank() }.joinToString(" ")
    if (query.isBlank()) return
    // A failed search is swallowed, and the song gets no cover.
    val page = runCatching { repository.search(query, 1) }.getOrNull() ?: return
    val hit = page.songs.firstOrNull { it.title == song.title && !it.artwork.isNullOrBlank() }
        ?: page.songs.firstOrNull { !it.artwork.isNullOrBlank() }
    val art = hit?.artwork
    if (!art.isNullOrBlank()) synchronized(found) { found[song.id] = art }
}
