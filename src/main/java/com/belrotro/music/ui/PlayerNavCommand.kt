/*
 * Player navigation request whose openLyrics flag defaults to false.
 */
package com.belrotro.music.ui

data class PlayerNavCommand(val openLyrics: Boolean = false)
