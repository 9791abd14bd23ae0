/*
 * One timed lyric fragment; LyricTiming.split makes one per character.
 */
package com.belrotro.music.data.model

data class LyricWord(
    val text: String,
    val startMs: Long,
    val endMs: Long
)
