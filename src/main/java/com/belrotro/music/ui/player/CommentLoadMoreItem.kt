package com.belrotro.music.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.belrotro.music.ui.CommentsUiState

/** Trailing item of the comments list that shows the "load more" row. */
internal class CommentLoadMoreItem(
    val state: CommentsUiState,
    val onLoadMore: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Skips only when bit 0 of changed is clear, bit 4 is set and the composer allows
        // skipping; otherwise the row is drawn.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    10904354, changed, -1,
                    "com.belrotro.music.ui.player.CommentsDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PlayerScreen.kt:1439)",
                )
            }
            // Only isLoadingMore is read from state. Zero flags leave the row to compare its own
            // arguments.
            CommentLoadMoreRow(state.isLoadingMore, onLoadMore, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
