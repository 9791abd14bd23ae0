package com.belrotro.music.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Each section header lambda is created once and shared across every use.
 */
object ComposableSingletonsDiscoverScreenKt {
	internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
		SectionTitle("每日推荐")
	}

	internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
		SectionTitle("热歌榜")
	}

	internal val lambda_3: @Composable LazyItemScope.() -> Unit = {
		SectionTitle("热门歌单")
	}
}
