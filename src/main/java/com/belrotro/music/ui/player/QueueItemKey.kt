package com.belrotro.music.ui.player

private class QueueItemKey(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Passes the index and its item to key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(index, items[index])
    }
}
