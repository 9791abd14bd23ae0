package com.belrotro.music.ui.player

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposing does nothing, so it suits effects with nothing to release.
 */
private object VolumeRowDisposable : DisposableEffectResult {
    override fun dispose() {}
}
