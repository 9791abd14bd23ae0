package com.belrotro.music.ui.player

import com.belrotro.music.data.model.LyricLine
import kotlin.jvm.internal.Lambda

/** Supplies the lazy-list key of each line of the lyrics view through [key]. */
class LyricsItemKey(
    internal val key: (Int, LyricLine) -> Any,
    internal val items: List<LyricLine>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // An index outside items throws; key gets both the index and the item.
        return key(index, items[index])
    }
}
