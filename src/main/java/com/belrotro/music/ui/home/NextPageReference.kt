package com.belrotro.music.ui.home

import com.belrotro.music.ui.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one MainViewModel; each invocation calls its nextPage with no arguments.
 */
private class NextPageReference(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    MainViewModel::class.java,
    "nextPage",
    "nextPage()V",
    0,
), () -> Unit {
    /**
     * The cast throws ClassCastException if the receiver is not a MainViewModel.
     */
    override fun invoke() {
        (receiver as MainViewModel).nextPage()
    }
}
