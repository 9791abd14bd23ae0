package com.belrotro.music.data.model

/**
 * Expands line-level lyrics (one [LyricLine.timeMs] per line, no per-word timing)
 * into estimated per-character words.
 *
 * Lines that already have [LyricLine.words], and blank lines, are left alone.
 */
object LyricTiming {

    /** Estimated duration per unit of text weight. */
    private const val BASE_MS_PER_UNIT = 260L
    private const val MIN_LINE_MS = 700L
    private const val MAX_STRETCH = 1.35f

    fun expand(lines: List<LyricLine>): List<LyricLine> {
        if (lines.isEmpty()) return lines
        return lines.mapIndexed { index, line ->
            if (line.words.isNotEmpty() || line.text.isBlank()) return@mapIndexed line

            // Example: four CJK characters weigh 4, so 4 × 260 = 1040 ms. Lines shorter than that
            // are raised to 700 ms.
            val naturalMs = (weight(line.text) * BASE_MS_PER_UNIT).toLong().coerceAtLeast(MIN_LINE_MS)
            val nextStart = lines.getOrNull(index + 1)?.timeMs
            // Budget is the gap to the next line, capped at 1.35× natural (1040 → 1404 ms) and
            // floored at 300 ms; the last line, or one not followed by a later start, gets the
            // natural length.
            val budgetMs = when {
                nextStart != null && nextStart > line.timeMs -> (nextStart - line.timeMs)
                else -> naturalMs
            }.coerceAtMost((naturalMs * MAX_STRETCH).toLong()).coerceAtLeast(300)

            line.copy(words = split(line.text, line.timeMs, line.timeMs + budgetMs))
        }
    }

    fun split(text: String, startMs: Long, endMs: Long): List<LyricWord> {
        if (text.isEmpty()) return emptyList()
        val totalWeight = weight(text)
        if (totalWeight <= 0f) return emptyList()
        // An end at or before the start still yields a 1 ms span.
        val durationMs = (endMs - startMs).coerceAtLeast(1)

        val words = ArrayList<LyricWord>(text.length)
        var carried = 0f
        for (ch in text) {
            val chWeight = weight(ch)
            // Boundaries come from the running weight, so each word starts where the previous one
            // ended and the last ends at endMs.
            val wordStart = startMs + (durationMs * (carried / totalWeight)).toLong()
            carried += chWeight
            val wordEnd = startMs + (durationMs * (carried / totalWeight)).toLong()
            // Guard against zero-length words when the line is extremely short relative to its length.
            words.add(
                LyricWord(
                    text = ch.toString(),
                    startMs = wordStart,
                    endMs = wordEnd.coerceAtLeast(wordStart + 1)
                )
            )
        }
        return words
    }

    /** Weighted length: characters from U+2E80 up count as 1, others as 0.55, spaces as 0.3. */
    private fun weight(text: String): Float {
        var total = 0f
        for (ch in text) total += weight(ch)
        return total
    }

    /**
     * The ideographic space U+3000 is above 0x2E80, so spaces are checked first to keep it at 0.3.
     */
    private fun weight(ch: Char): Float = when {
        ch == ' ' || ch == '\u3000' -> 0.3f
        ch.code >= 0x2E80 -> 1f
        else -> 0.55f
    }
}
