package com.belrotro.music.ui

import com.belrotro.music.player.PlayerState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that extracts the current song's cover URL (or null when no song) from
 * [state].
 */
class CoverArtworkFlow(private val state: Flow<PlayerState>) : Flow<String?> {
    /**
     * Each collect call collects state again, and every PlayerState emission yields one value,
     * repeats included.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = state.collect(CoverArtworkMapCollector(collector))
}
