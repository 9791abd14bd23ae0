package com.belrotro.music.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Both branches use the same tint, so only the shape changes.
 */
private class DownloadIndicator(
    private val downloading: State<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state here makes a change recompose this slot, swapping between the 22dp
        // spinner and the download icon.
        if (downloading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = PlayerText.copy(alpha = 0.9f),
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Download,
                contentDescription = null,
                tint = PlayerText.copy(alpha = 0.9f),
            )
        }
    }
}
