package com.belrotro.music.ui.home

import com.belrotro.music.ui.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one MainViewModel; each invocation calls its prevPage with no arguments.
 */
private class PrevPageReference(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    MainViewModel::class.java,
    "prevPage",
    "prevPage()V",
    0,
), () -> Unit {
    /**
     * The cast throws ClassCastException if the receiver is not a MainViewModel.
     */
    override fun invoke() {
        (receiver as MainViewModel).prevPage()
    }
}
