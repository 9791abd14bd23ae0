/*
 * Re-emits each PlayerState downstream as its song's artwork, or null when no song.
 */
package com.belrotro.music.ui

import com.belrotro.music.player.PlayerState

import kotlinx.coroutines.flow.FlowCollector

internal class CoverArtworkMapCollector(private val collector: FlowCollector<String?>) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) = collector.emit(value.song?.artwork)
}
