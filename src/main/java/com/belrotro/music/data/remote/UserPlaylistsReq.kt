/*
 * Request body wrapping a list of user playlists, empty by default.
 */
package com.belrotro.music.data.remote

import com.belrotro.music.data.model.UserPlaylist

data class UserPlaylistsReq(val playlists: List<UserPlaylist> = emptyList())
