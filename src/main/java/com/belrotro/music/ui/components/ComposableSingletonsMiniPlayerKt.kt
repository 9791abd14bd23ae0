package com.belrotro.music.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

object ComposableSingletonsMiniPlayerKt {
  /**
   * Shared skip-next icon content, tinted onSurfaceVariant; "下一首" is its accessibility
   * description.
   */
  internal val `lambda-1`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.SkipNext,
      contentDescription = "下一首",
      tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }
}
