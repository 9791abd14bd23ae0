package com.belrotro.music.data.model

/**
 * A user-created, named playlist; [songs] is its own ordered list of tracks.
 */
data class UserPlaylist(
    val id: String,
    val name: String,
    val songs: List<Song> = emptyList(),
)
