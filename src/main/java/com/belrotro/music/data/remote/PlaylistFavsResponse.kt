/*
 * Favourited playlists fetched from the server; empty list by default.
 */
package com.belrotro.music.data.remote

import com.belrotro.music.data.model.Playlist

data class PlaylistFavsResponse(val playlists: List<Playlist> = emptyList())
