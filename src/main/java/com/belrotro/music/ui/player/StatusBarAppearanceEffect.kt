package com.belrotro.music.ui.player

import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat

private class StatusBarAppearanceEffect(
    private val window: Window?,
    private val view: View,
    private val darkTheme: Boolean,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, setting light status-bar appearance from darkTheme;
     * with no window, nothing changes.
     */
    override fun dispose() {
        if (window != null) {
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = darkTheme
        }
    }
}
