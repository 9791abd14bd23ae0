/*
 * Renders a compact player bar from a PlayerState: the cover, the title and artist, a play/pause
 * button and a skip-next button. It holds no state of its own. Every tap is passed up through the
 * onOpen, onPlayPause and onNext callbacks, so the caller decides what each one does.
 */
package com.belrotro.music.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belrotro.music.player.PlayerState

/** 底栏上方的迷你播放条：封面、歌名歌手、播放/暂停、下一首；点击整条打开播放页。 */
@Composable
fun MiniPlayer(
    playerState: PlayerState,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onOpen: () -> Unit,
) {
    val song = playerState.song
    // The bar spans 92% of the available width with 8 dp below it, and the surface itself is
    // clickable and calls onOpen.
    GlassSurface(
        modifier = Modifier.fillMaxWidth(0.92f).padding(bottom = 8.dp),
        cornerRadius = 20.dp,
        onClick = onOpen,
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null song passes a null artwork to CoverImage.
            CoverImage(song?.artwork, Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)))
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column the space left by the fixed-size cover and buttons,
            // so a long title is ellipsized instead of pushing the buttons off the bar.
            Column(Modifier.weight(1f)) {
                // With no song the title reads 未在播放 and the artist line is left out.
                Text(
                    song?.title ?: "未在播放",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (song != null) {
                    Text(
                        song.artist,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            GlassIconButton(onClick = onPlayPause, size = 40.dp) {
                // The icon and its accessibility label both follow isPlaying, showing pause while
                // playing and play otherwise.
                Icon(
                    if (playerState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (playerState.isPlaying) "暂停" else "播放",
                )
            }
            // Keeps an 8 dp gap between the two 40 dp buttons.
            Spacer(Modifier.width(8.dp))
            /*
             * Shared skip-next icon content, tinted onSurfaceVariant; "下一首" is its accessibility
             * description.
             */
            GlassIconButton(onClick = onNext, size = 40.dp) {
                Icon(
                    imageVector = Icons.Filled.SkipNext,
                    contentDescription = "下一首",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
