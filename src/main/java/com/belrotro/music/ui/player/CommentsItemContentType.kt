package com.belrotro.music.ui.player

import com.belrotro.music.data.model.NeteaseComment
import kotlin.jvm.internal.Lambda

/** Content type of each comment item; always null after a bounds-checked read. */
class CommentsItemContentType(
    internal val items: List<NeteaseComment>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // Read only for its bounds check; every comment shares one content type.
        items[index]
        return null
    }
}
