/*
 * Resolved playback URL with an optional lyric defaulting to null.
 */
package com.belrotro.music.data.remote

data class NeteaseResolvedPlay(
    val url: String,
    val lyric: String? = null,
)
