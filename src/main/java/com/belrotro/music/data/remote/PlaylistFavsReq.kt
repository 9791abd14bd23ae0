/*
 * Request body uploading favourited playlists; defaults to an empty list.
 */
package com.belrotro.music.data.remote

import com.belrotro.music.data.model.Playlist

data class PlaylistFavsReq(val playlists: List<Playlist> = emptyList())
