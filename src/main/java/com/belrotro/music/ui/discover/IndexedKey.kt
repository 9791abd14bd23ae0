package com.belrotro.music.ui.discover

/**
 * 列表的 `key` 提供器：按索引从 [items] 取项并代入 [key] 计算 key。
 */
internal class IndexedKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must lie within items, or items[index] throws before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
