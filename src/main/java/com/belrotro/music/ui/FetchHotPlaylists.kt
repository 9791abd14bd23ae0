/*
 * Fetches hot playlists through the view model's repository, turning any thrown exception into a
 * failed Result.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.model.Playlist

internal suspend fun fetchHotPlaylists(viewModel: MainViewModel): Result<List<Playlist>> = runCatching {
    viewModel.neteaseRepository.hot()
}
