package com.belrotro.music.ui.discover

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

object ComposableSingletonsPlaylistDetailScreenKt {
	/**
	 * Tint is onSurface at 85% alpha, so the back icon follows the current theme.
	 */
	internal val lambda_1: @Composable (() -> Unit) = {
		Icon(
			imageVector = Icons.Filled.ArrowBack,
			contentDescription = "返回",
			tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
		)
	}
}
