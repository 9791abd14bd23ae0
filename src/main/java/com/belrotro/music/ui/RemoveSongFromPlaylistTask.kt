/*
 * Pushes playlists through CloudSync; this class edits no playlist itself.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.CloudSync

internal class RemoveSongFromPlaylistTask { suspend operator fun invoke() { CloudSync.pushPlaylists() } }
