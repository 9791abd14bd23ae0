package com.belrotro.music.ui.player

import com.belrotro.music.data.model.LyricLine
import kotlin.jvm.internal.Lambda

/** Content type of each line of the full lyrics screen; always null after a bounds-checked read. */
class FullLyricsItemContentType(
    internal val items: List<LyricLine>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // Read only for its bounds check; every lyric line shares one content type.
        items[index]
        return null
    }
}
