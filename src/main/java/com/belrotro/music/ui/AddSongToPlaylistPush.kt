package com.belrotro.music.ui

import com.belrotro.music.data.CloudSync

/**
 * Pushes the playlists through [CloudSync] after a song was added.
 */
internal suspend fun MainViewModel.addSongToPlaylistPush() = CloudSync.pushPlaylists()
