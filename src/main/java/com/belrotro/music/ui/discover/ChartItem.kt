package com.belrotro.music.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belrotro.music.data.model.MusicChart

/**
 * 排行榜的 `item { }` 内容：单个 [MusicChartCard]，点击时调用 [onOpenChart]。
 */
internal class ChartItem(
    private val chart: MusicChart,
    private val onOpenChart: () -> Unit,
) {

    @Composable
    fun LazyItemScope.Content() {
        // onOpenChart takes no argument, so the chart it opens is fixed by whoever built this
        // item.
        MusicChartCard(
            chart,
            onOpenChart
        )
    }
}
