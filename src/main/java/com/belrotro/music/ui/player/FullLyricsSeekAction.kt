package com.belrotro.music.ui.player

import com.belrotro.music.data.model.LyricLine

/** Seeks to the start time of a line tapped in the full lyrics screen. */
internal class FullLyricsSeekAction(
    val onSeek: (Long) -> Unit,
    val line: LyricLine,
) : Function0<Unit> {

    override fun invoke() {
        // Seeks to the start time of the captured line.
        onSeek(line.timeMs)
    }
}
