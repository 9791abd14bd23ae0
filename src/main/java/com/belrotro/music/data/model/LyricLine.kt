/*
 * A timed lyric line, optionally split into words.
 */
package com.belrotro.music.data.model

data class LyricLine(
    val timeMs: Long,
    val text: String,
    val words: List<LyricWord> = emptyList()
) {
    /**
     * Without words, ends 4000 ms after timeMs.
     */
    val endMs: Long
        get() = words.lastOrNull()?.endMs ?: (timeMs + 4000)
}
