package com.belrotro.music.ui.discover

/**
 * 列表的 `contentType` 提供器：按索引从 [items] 取项并代入 [contentType] 计算 contentType。
 */
internal class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or items[index] throws before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
