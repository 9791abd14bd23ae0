package com.belrotro.music.ui

import com.belrotro.music.ui.theme.CoverColorExtractor

/**
 * Keeps the cover-palette seed in sync with playback: when the flag is set and
 * a cover is known, extract its colour; otherwise reset the seed to null.
 */
internal suspend fun MainViewModel.updateCoverSeed(input: Pair<String?, Boolean>) {
    val (artUrl, artEnabled) = input
    if (artEnabled) {
        // A null or blank URL also resets the seed to null, so no palette from an earlier cover
        // remains.
        _coverSeed.value =
            if (artUrl.isNullOrBlank()) null else CoverColorExtractor.extract(appContext, artUrl)
    } else {
        _coverSeed.value = null
    }
}
