/*
 * Turns finger-driven vertical nested-scroll deltas into a shared collapsed flag that other UI
 * reads to hide or show the bottom bar. It only observes and never consumes scroll.
 */
package com.belrotro.music.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * 底栏自动收起：
 *   - 向上拉（手指上滑，内容往上推）=> 立刻收起；
 *   - 向下拉（手指下滑）=> 展开底栏。
 * 只响应「手指驱动」的增量（source==UserInput），fling 惯性不处理。
 * 不消耗任何滚动量。
 */
class BarAutoHideConnection(
    private val barCollapsed: MutableState<Boolean>,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source == NestedScrollSource.UserInput) {  // 只认手指驱动，过滤 fling 惯性
            // Deltas within ±3 px leave the flag unchanged, so tiny jitter doesn't toggle it: y =
            // -5 collapses, y = -2 does nothing.
            if (available.y < -3f) {
                barCollapsed.value = true   // 手指向上拉 => 收起底栏
            } else if (available.y > 3f) {
                barCollapsed.value = false  // 手指向下拉 => 展开底栏
            }
        }
        return Offset.Zero
    }
}
