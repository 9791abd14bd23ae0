package com.belrotro.music.ui.player

import androidx.compose.foundation.lazy.LazyListScope
import com.belrotro.music.data.model.LyricLine

/** Lazy-list content that fills the lyrics list through [lyricsList]. */
class LyricsListContent(
    val lyrics: List<LyricLine>,
    val currentLyricIndex: Int,
    val karaoke: Boolean,
    val positionMs: Long,
    val onSeek: (Long) -> Unit,
) : Function1<LazyListScope, Any?> {

    /**
     * Each call re-emits the lyric items into the given scope from the values captured in this
     * instance.
     */
    override fun invoke(scope: LazyListScope): Any? {
        return lyricsList(lyrics, currentLyricIndex, karaoke, positionMs, onSeek, scope)
    }
}
