package com.belrotro.music.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belrotro.music.data.model.UserPlaylist
import com.belrotro.music.player.PlayerState

/** 捕获根界面状态的无参回调，交给 belroTroRootAction 处理。 */
internal class BelroTroRootAction(
    private val barVisible: Boolean, private val viewModel: MainViewModel,
    private val barCollapsed: MutableState<Boolean>, private val showPlayer: MutableState<Boolean>,
    private val barShift: State<Float>, private val playerState: State<PlayerState>,
    private val showDiscoverDetail: MutableState<Boolean>, private val showFavorites: MutableState<Boolean>,
    private val showRecents: MutableState<Boolean>, private val showLocal: MutableState<Boolean>,
    private val showDownloads: MutableState<Boolean>, private val showSettings: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>, private val openPlaylist: MutableState<UserPlaylist?>,
    private val showSearch: MutableState<Boolean>, private val tab: MutableIntState,
) : () -> Unit {
    /**
     * Each call passes the State holders themselves, so belroTroRootAction can read current values,
     * but barVisible is a plain Boolean fixed when this object is built.
     */
    override fun invoke() = belroTroRootAction(barVisible, viewModel, barCollapsed, showPlayer, barShift, playerState, showDiscoverDetail, showFavorites, showRecents, showLocal, showDownloads, showSettings, showAbout, openPlaylist, showSearch, tab)
}
