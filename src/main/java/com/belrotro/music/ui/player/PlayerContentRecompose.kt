package com.belrotro.music.ui.player

import androidx.compose.runtime.Composer
import com.belrotro.music.data.model.LyricLine
import com.belrotro.music.data.model.Song

/** Re-runs [playerContent] with the captured arguments when its scope recomposes. */
class PlayerContentRecompose(
    val song: Song,
    val lyrics: List<LyricLine>,
    val currentLyricIndex: Int,
    val positionMs: Long,
    val durationMs: Long,
    val isPlaying: Boolean,
    val karaoke: Boolean,
    val onSeek: (Long) -> Unit,
    val onPlayPause: () -> Unit,
    val onPrevious: () -> Unit,
    val onNext: () -> Unit,
    val onBack: () -> Unit,
    val changedFlags: Int,
    val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // Both the captured flags and the current changed value are passed on, so the re-run sees
        // the argument states of the call it repeats.
        return playerContent(
            song, lyrics, currentLyricIndex, positionMs, durationMs, isPlaying, karaoke, onSeek,
            onPlayPause, onPrevious, onNext, onBack, changedFlags, defaultFlags, composer, changed,
        )
    }
}
