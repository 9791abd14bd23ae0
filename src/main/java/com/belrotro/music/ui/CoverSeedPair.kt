package com.belrotro.music.ui

/**
 * Pairs the artwork URL with the flag that decides whether the cover palette
 * is extracted from it.
 */
internal fun coverSeedPair(artUrl: String?, artEnabled: Boolean): Pair<String?, Boolean> = artUrl to artEnabled
