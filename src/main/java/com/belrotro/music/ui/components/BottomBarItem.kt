/*
 * Pairs a vector icon with a text label as one immutable value.
 */
package com.belrotro.music.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomBarItem(
    val icon: ImageVector,
    val label: String
)
