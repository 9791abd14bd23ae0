package com.belrotro.music.ui.home

import com.belrotro.music.ui.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one MainViewModel; invoking always calls its dismissSuggest, taking no arguments.
 */
private class DismissSuggestReference(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    MainViewModel::class.java,
    "dismissSuggest",
    "dismissSuggest()V",
    0,
), () -> Unit {
    /**
     * Fails with ClassCastException when the bound receiver is not a MainViewModel.
     */
    override fun invoke() {
        (receiver as MainViewModel).dismissSuggest()
    }
}
