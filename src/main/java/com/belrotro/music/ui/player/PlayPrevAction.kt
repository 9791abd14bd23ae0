package com.belrotro.music.ui.player

import com.belrotro.music.ui.MainViewModel

/**
 * No-argument action bound to one view model, usable as a click handler.
 */
private class PlayPrevAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.playPrev()
    }
}
