/*
 * Orders songs best match first by scoring each one's normalized title and artist against the
 * wanted title and artist.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.model.Song

import kotlin.comparisons.compareValues

class LyricsSongComparator(
    private val viewModel: MainViewModel,
    private val wantTitle: String,
    private val artist: String
) : Comparator<Song> {
    // Title match scores 6 (exact) or 3 (either contains the other); a matching artist adds 4.
    private fun score(song: Song): Int {
        // Only the song's title is normalized here, so wantTitle must already be normalized by the
        // caller or exact matches will be missed.
        val title = viewModel.normalizeText(song.title)
        val titleScore = if (title == wantTitle) {
            6
        } else if (title.contains(wantTitle) || wantTitle.contains(title)) {
            3
        } else {
            0
        }
        // For example, an exact title with a matching artist scores 10, while a title that only
        // contains the wanted one, with a different artist, scores 3.
        return if (viewModel.normalizeText(song.artist).contains(viewModel.normalizeText(artist))) titleScore + 4 else titleScore
    }

    // Descending by score.
    override fun compare(a: Song, b: Song): Int = compareValues(
        score(b),
        score(a)
    )
}
