/*
 * Draws a back-arrow glyph with a spoken label but no click handling, so callers must wrap it in a
 * clickable button.
 */
package com.belrotro.music.ui.favorite

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun FavoriteBackIcon() {
    Icon(
        Icons.Filled.ArrowBack,
        contentDescription = "返回",
        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
    )
}
