/*
 * Immutable playback snapshot: current song, playing flag, position and duration.
 */
package com.belrotro.music.player

import com.belrotro.music.data.model.Song

data class PlayerState(
    val song: Song? = null,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
)
