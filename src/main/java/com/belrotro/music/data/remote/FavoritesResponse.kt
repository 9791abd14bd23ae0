/*
 * Response body wrapping a song list, empty if the field is absent.
 */
package com.belrotro.music.data.remote

import com.belrotro.music.data.model.Song

data class FavoritesResponse(val songs: List<Song> = emptyList())
