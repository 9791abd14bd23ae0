/*
 * Calls CloudSync.pushPlaylists directly, so failures propagate rather than being caught here.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.CloudSync

internal suspend fun pushPlaylistsAfterDelete() { CloudSync.pushPlaylists() }
