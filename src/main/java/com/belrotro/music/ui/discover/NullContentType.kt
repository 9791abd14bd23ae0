package com.belrotro.music.ui.discover

/**
 * 列表的 `contentType` 提供器：始终返回 `null`。
 */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * With null for every item, all items share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
