/*
 * Draws an image from url over a faint white background, showing a music-note icon while loading
 * or when nothing can load. A step counter, kept per url by remember, picks the source: url
 * itself, then the string from ImageProxy.origin(url), then the icon alone. Each load error moves
 * the step forward, and the change recomposes with the next source; a new url starts again at step
 * 0.
 */
package com.belrotro.music.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.belrotro.music.data.remote.ImageProxy

@Composable
fun CoverImage(
    url: String?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Crop,
    iconSize: Dp = 22.dp,
    placeholderTint: Color = Color.White.copy(alpha = 0.55f),
) {
    // 0 = 代理图, 1 = 原始 URL, 2 = 兜底 Icon
    val step = remember(url) { mutableIntStateOf(0) }
    // Example: if url fails to load and origin returns a different non-null string, step becomes
    // 1, this recomputes to that string and a fresh request starts.
    val current = when (step.intValue) {
        0 -> url
        1 -> ImageProxy.origin(url)
        else -> null
    }

    Box(
        modifier = modifier.background(Color.White.copy(alpha = 0.10f)),
        contentAlignment = Alignment.Center,
    ) {
        // A null or blank url shows the icon at once, without any request.
        if (current.isNullOrBlank() || step.intValue >= 2) {
            Icon(
                Icons.Filled.MusicNote,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = placeholderTint,
            )
        } else {
            SubcomposeAsyncImage(
                model = current,
                contentDescription = null,
                contentScale = contentScale,
                modifier = Modifier.fillMaxSize(),
                loading = {
                    Icon(
                        Icons.Filled.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = placeholderTint,
                    )
                },
                error = {
                    // step 0 失败 → 尝试原始 URL；step 1 失败 → 兜底 Icon。
                    if (step.intValue == 0) {
                        val originUrl = ImageProxy.origin(url)
                        // Retrying only when the derived string differs avoids a second request
                        // for the same source; otherwise the icon is final.
                        if (originUrl != null && originUrl != url) {
                            step.intValue = 1
                        } else {
                            step.intValue = 2
                        }
                    } else {
                        // A failure of the step-1 source ends the chain at the icon.
                        step.intValue = 2
                    }
                    Icon(
                        Icons.Filled.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = placeholderTint,
                    )
                },
            )
        }
    }
}
