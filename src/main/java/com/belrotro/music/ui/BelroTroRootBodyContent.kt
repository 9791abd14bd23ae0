/*
 * Chooses the one screen that fills the app's main body from a tab index and a set of flags and an
 * open playlist, all owned by the caller and passed in with their setters. The body box applies
 * the scaffold's inner padding, clips its content and sends nested scroll events to the bar
 * auto-hide connection. Screens open sub-screens by calling a setter. Each sub-screen closes
 * through its onBack, which resets the same flag, so navigation happens only through the caller
 * recomposing with new values.
 */
package com.belrotro.music.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

import com.belrotro.music.data.model.UserPlaylist
import com.belrotro.music.ui.discover.DiscoverScreen
import com.belrotro.music.ui.discover.PlaylistDetailScreen
import com.belrotro.music.ui.favorite.FavoriteScreen
import com.belrotro.music.ui.home.HomeScreen
import com.belrotro.music.ui.login.LoginScreen
import com.belrotro.music.ui.profile.DownloadsScreen
import com.belrotro.music.ui.profile.LocalScreen
import com.belrotro.music.ui.profile.ProfileScreen
import com.belrotro.music.ui.profile.RecentScreen
import com.belrotro.music.ui.profile.UserPlaylistScreen
import com.belrotro.music.ui.settings.AboutScreen
import com.belrotro.music.ui.settings.SettingsScreen

@Composable
internal fun BelroTroRootBodyContent(
    innerPadding: PaddingValues,
    tab: Int,
    setTab: (Int) -> Unit,
    barCollapsed: Boolean,
    barAutoHideConnection: NestedScrollConnection,
    showLogin: Boolean,
    setShowLogin: (Boolean) -> Unit,
    showAbout: Boolean,
    setShowAbout: (Boolean) -> Unit,
    showSettings: Boolean,
    setShowSettings: (Boolean) -> Unit,
    openPlaylist: UserPlaylist?,
    setOpenPlaylist: (UserPlaylist?) -> Unit,
    showDiscoverDetail: Boolean,
    setShowDiscoverDetail: (Boolean) -> Unit,
    showFavorites: Boolean,
    setShowFavorites: (Boolean) -> Unit,
    showRecents: Boolean,
    setShowRecents: (Boolean) -> Unit,
    showLocal: Boolean,
    setShowLocal: (Boolean) -> Unit,
    showDownloads: Boolean,
    setShowDownloads: (Boolean) -> Unit,
    viewModel: MainViewModel
) {
    // The bottom inset is dropped while the bar is collapsed, so content extends into the space
    // the bar would otherwise reserve.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = innerPadding.calculateStartPadding(LocalLayoutDirection.current),
                top = innerPadding.calculateTopPadding(),
                end = innerPadding.calculateEndPadding(LocalLayoutDirection.current),
                bottom = if (barCollapsed) 0.dp else innerPadding.calculateBottomPadding()
            )
            .clipToBounds()
            .nestedScroll(barAutoHideConnection)
    ) {
        // The discover detail is checked before the tab, so it covers every tab. For example, with
        // tab 2 and showDiscoverDetail true, PlaylistDetailScreen is shown, and its onBack returns
        // to whatever tab 2's own flags select.
        when {
            showDiscoverDetail -> {
                PlaylistDetailScreen(viewModel, onBack = { setShowDiscoverDetail(false) })
            }
            else -> when (tab) {
                // The detail screen receives only the view model and no playlist, so each callback
                // loads the detail into the view model before raising the flag.
                0 -> DiscoverScreen(
                    viewModel = viewModel,
                    onPlaylistClick = { playlist ->
                        viewModel.loadPlaylistDetail(playlist)
                        setShowDiscoverDetail(true)
                    },
                    onMusicChartClick = {
                        viewModel.loadMusicChartDetail()
                        setShowDiscoverDetail(true)
                    }
                )
                1 -> HomeScreen(viewModel)
                else -> when {
                    // The order of these checks sets priority when several flags are true at once:
                    // the first match wins and the others stay set underneath it.
                    showLogin -> {
                        LoginScreen(viewModel, onBack = { setShowLogin(false) })
                    }
                    showAbout -> {
                        AboutScreen(viewModel, onBack = { setShowAbout(false) })
                    }
                    // onOpenAbout raises showAbout, which is checked above settings. About
                    // therefore replaces Settings, and its back action reveals Settings again
                    // because showSettings is still true.
                    showSettings -> {
                        SettingsScreen(viewModel, onBack = { setShowSettings(false) },
                            onOpenAbout = { setShowAbout(true) })
                    }
                    // The non-null check smart-casts openPlaylist, so the screen receives a
                    // non-null playlist. Its back action clears the playlist by passing null.
                    openPlaylist != null -> {
                        UserPlaylistScreen(viewModel, openPlaylist, onBack = { setOpenPlaylist(null) })
                    }
                    showFavorites -> {
                        FavoriteScreen(viewModel, onBack = { setShowFavorites(false) })
                    }
                    showRecents -> {
                        RecentScreen(viewModel, onBack = { setShowRecents(false) })
                    }
                    showLocal -> {
                        LocalScreen(viewModel, onBack = { setShowLocal(false) })
                    }
                    // With no flag set, ProfileScreen is shown. Most of its callbacks only raise a
                    // flag. onSquareClick instead loads the playlist into the view model and opens
                    // the discover detail, which then covers this branch.
                    showDownloads -> {
                        DownloadsScreen(viewModel, onBack = { setShowDownloads(false) })
                    }
                    else -> ProfileScreen(
                        viewModel = viewModel,
                        onOpenFavorites = { setShowFavorites(true) },
                        onOpenRecents = { setShowRecents(true) },
                        onOpenLocal = { setShowLocal(true) },
                        onOpenDownloads = { setShowDownloads(true) },
                        onOpenSettings = { setShowSettings(true) },
                        onOpenPlaylist = { playlist -> setOpenPlaylist(playlist) },
                        onSquareClick = { playlist ->
                            viewModel.loadPlaylistDetail(playlist)
                            setShowDiscoverDetail(true)
                        },
                        onOpenLogin = { setShowLogin(true) }
                    )
                }
            }
        }
    }
}
