package com.belrotro.music.ui.player

import com.belrotro.music.data.model.NeteaseComment
import kotlin.jvm.internal.Lambda

/** Supplies the lazy-list key of each comment through [key]. */
class CommentsItemKey(
    internal val key: (Int, NeteaseComment) -> Any,
    internal val items: List<NeteaseComment>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // An index outside items throws; key gets both the index and the item.
        return key(index, items[index])
    }
}
