package com.belrotro.music.data.model

/**
 * A track; the optional source and artwork fields default to null when absent.
 */
data class Song(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val artwork: String? = null,      // cover / thumbnail URL
    val neteaseId: String? = null,    // NetEase song id, if known
    val localUri: String? = null,     // device-file URI/path for on-device songs
    val localQuality: String? = null, // quality label for local songs
)
