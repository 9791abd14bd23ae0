package com.belrotro.music.data.model

/** One search suggestion. */
data class SongSuggestion(
    val neteaseId: String,
    val name: String,
    val artist: String,
    val album: String,
    val coverUrl: String,
    val durationMs: Long,
) {
    /** A "name artist" search term, using only the first of several '/'-separated artists. */
    val keyword: String
        get() = if (artist.isBlank()) name else "$name ${artist.substringBefore('/')}"

    /** Single line under the title: "artist · album", skipping blank parts. */
    val subtitle: String
        get() = listOf(artist, album).filter { it.isNotBlank() }.joinToString(" · ")
}
