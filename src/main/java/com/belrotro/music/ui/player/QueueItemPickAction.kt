package com.belrotro.music.ui.player

/**
 * Captures index at creation, so each row reports its own position.
 */
private class QueueItemPickAction(
    private val onPick: (Int) -> Unit,
    private val index: Int,
) : Function0<Unit> {
    override fun invoke() {
        onPick(index)
    }
}
