/*
 * Request body wrapping a song list, empty by default.
 */
package com.belrotro.music.data.remote

import com.belrotro.music.data.model.Song

data class FavoritesReq(val songs: List<Song> = emptyList())
