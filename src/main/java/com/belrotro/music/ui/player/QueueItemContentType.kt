package com.belrotro.music.ui.player

/**
 * Every row gets the same null type, so any row may reuse another's composition.
 */
private class QueueItemContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    // Queue items have no content type.
    override fun invoke(index: Int): Any? {
        val it: Any? = items[index]
        return null
    }
}
