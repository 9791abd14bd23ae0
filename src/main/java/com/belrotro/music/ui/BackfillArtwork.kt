package com.belrotro.music.ui

import com.belrotro.music.data.model.NeteaseSong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * For each song in [missing], launches one IO coroutine that searches the
 * catalog by "title artist" and records any cover URL it finds into [found];
 * writes to [found] are synchronized on the map.
 */
internal fun CoroutineScope.backfillArtwork(
    model: MainViewModel,
    missing: List<NeteaseSong>,
    found: MutableMap<String, String>,
) {
    // The launches are not awaited here, so found keeps filling while the searches run and is
    // complete only once the scope's children finish.
    missing.forEach { song ->
        launch(Dispatchers.IO) { model.searchArtwork(song, found) }
    }
}
