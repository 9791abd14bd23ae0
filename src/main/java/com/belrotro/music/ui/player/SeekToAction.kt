package com.belrotro.music.ui.player

import com.belrotro.music.ui.MainViewModel

/**
 * Forwards the seek position to the view model unchanged.
 */
private class SeekToAction(
    private val viewModel: MainViewModel,
) : Function1<Long, Unit> {
    override fun invoke(position: Long) {
        viewModel.seekTo(position)
    }
}
