/*
 * Hosts the whole Compose UI: onCreate builds a Material theme from the view model's theme mode,
 * system dynamic-color switch and cover seed, then shows BelroTroRoot inside it. The three
 * settings are collected as lifecycle-aware state, so any change recomposes the theme. Intents
 * carrying the open-player extra are turned into a requestOpenPlayer call on the same view model
 * the UI is given. This happens both when they start the activity and when they arrive later
 * through onNewIntent.
 */
package com.belrotro.music

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrotro.music.player.PlaybackService
import com.belrotro.music.ui.BelroTroRoot
import com.belrotro.music.ui.MainViewModel
import com.belrotro.music.ui.theme.ThemeMode
import com.belrotro.music.ui.theme.accentColorScheme

/** 唯一的 Activity：套用主题并显示 [BelroTroRoot]；通知栏点击经 Intent 打开播放页 / 歌词页。 */
class MainActivity : ComponentActivity() {

    /**
     * The factory receives this activity, and the view model outlives configuration changes, so
     * theme state and open-player requests survive rotation.
     */
    private val viewModel: MainViewModel by viewModels { MainViewModel.factory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handled before setContent so the request is already recorded in the view model when the
        // UI is first composed.
        handleOpenPlayer(intent)
        setContent {
            val themeMode by viewModel.themeMode.collectAsStateWithLifecycle()
            val systemDynamic by viewModel.systemDynamicColorEnabled.collectAsStateWithLifecycle()
            val coverSeed by viewModel.coverSeed.collectAsStateWithLifecycle()
            // SYSTEM reads the device setting during composition, so the theme follows the system
            // when it switches between light and dark.
            val dark = when (themeMode) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            val context = LocalContext.current
            // 系统动态取色（Android 12+）为底色，封面种子色再覆盖强调色。
            val base = when {
                // Dynamic colors need Android 12 (S); on older devices the switch is ignored and
                // the default light or dark scheme is used.
                systemDynamic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                    if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
                dark -> darkColorScheme()
                else -> lightColorScheme()
            }
            // A null seed keeps the base scheme; otherwise accentColorScheme gets the base, the
            // seed and the dark flag.
            val scheme = coverSeed?.let { accentColorScheme(base, it, dark) } ?: base
            MaterialTheme(colorScheme = scheme) {
                BelroTroRoot(viewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Runs when the already running activity receives a new intent, so a later notification
        // tap can still open the player.
        handleOpenPlayer(intent)
    }

    private fun handleOpenPlayer(intent: Intent?) {
        // The lyrics extra is read only when the open-player extra is true; both default to false
        // when missing, and a null intent does nothing.
        if (intent?.getBooleanExtra(PlaybackService.EXTRA_OPEN_PLAYER, false) == true) {
            viewModel.requestOpenPlayer(intent.getBooleanExtra(PlaybackService.EXTRA_OPEN_LYRICS, false))
        }
    }
}
