/*
 * Fetches the music chart through the repository, returning any thrown exception as a failed
 * Result.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.model.MusicChart

internal suspend fun fetchMusicChart(viewModel: MainViewModel): Result<MusicChart> = runCatching {
    viewModel.neteaseRepository.musicChart()
}
