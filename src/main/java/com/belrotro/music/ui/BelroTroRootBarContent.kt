/*
 * Builds the bottom stack, a mini player above a three-item tab bar, driven entirely by state
 * objects passed in by the caller. The whole stack slides down and fades out when showPlayer turns
 * true. While shown, its graphics layer follows barShift and barCollapsed, so scroll handlers can
 * move or hide it. Tab selection writes the chosen index and clears the overlay flags belonging to
 * that tab.
 */
package com.belrotro.music.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.belrotro.music.data.model.UserPlaylist
import com.belrotro.music.player.PlayerState
import com.belrotro.music.ui.components.BottomBarItem
import com.belrotro.music.ui.components.LiquidGlassBottomBar
import com.belrotro.music.ui.components.MiniPlayer

/** 底栏(迷你播放器+底部三Tab);打开大播放器时整体向下滑出并淡出。 */
internal class BelroTroRootBarContent(
    private val showPlayer: MutableState<Boolean>, private val barShift: State<Float>,
    private val barCollapsed: MutableState<Boolean>, private val viewModel: MainViewModel,
    private val playerState: State<PlayerState>, private val tab: MutableIntState,
    private val showDiscoverDetail: MutableState<Boolean>, private val showFavorites: MutableState<Boolean>,
    private val showRecents: MutableState<Boolean>, private val showLocal: MutableState<Boolean>,
    private val showDownloads: MutableState<Boolean>, private val showSettings: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>, private val openPlaylist: MutableState<UserPlaylist?>,
) : @Composable () -> Unit {
    /**
     * Because the class implements a composable function type, an instance can be passed wherever
     * a composable lambda slot is expected.
     */
    @Composable
    override fun invoke() {
        // The bar and the full player are mutually exclusive: opening the player hides this bar.
        val barVisible = !showPlayer.value
        val spec: FiniteAnimationSpec<IntOffset> =  spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)
        // Only an exit transition is given, so showing the bar again uses AnimatedVisibility's
        // default enter. slideOutVertically { it } targets the full height, so the stack slides
        // down by its own height. The no-bounce spring keeps it from overshooting back into view.
        return AnimatedVisibility(
            visible = barVisible,
            exit = slideOutVertically(spec) { it } + fadeOut()
        ) {
            // ★ 整个底栏(迷你播放器+底部三Tab) 一起滑走 ★
            Column(
                // ★ 滚动时整栏随 barShift 下移,收起时完全透明 ★
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        // Reading these states inside the graphicsLayer block updates the layer
                        // without recomposing the Column. An alpha of 0 only stops drawing; the
                        // bar keeps its layout space and still receives pointer input.
                        translationY = barShift.value
                        alpha = if (barCollapsed.value) 0f else 1f
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // onOpen sets showPlayer, which in turn triggers this bar's exit animation above.
                MiniPlayer(
                    playerState = playerState.value,
                    onPlayPause = viewModel::togglePlayPause,
                    onNext = viewModel::playNext,
                    onOpen = { showPlayer.value = true }
                )
                // Indices follow the items list order 0, 1, 2. Any selection re-expands a
                // collapsed bar.
                LiquidGlassBottomBar(
                    selectedIndex = tab.intValue,
                    onSelect = { i ->
                        tab.intValue = i
                        barCollapsed.value = false
                        if (i == 0) {
                            // Choosing the first tab always closes its detail page, even if that
                            // tab was already selected.
                            showDiscoverDetail.value = false
                        }
                        if (i == 2) {
                            // Choosing the third tab clears every sub-page flag and the open
                            // playlist, so it returns to that tab's root view. The second tab
                            // resets nothing.
                            showFavorites.value = false
                            showRecents.value = false
                            showLocal.value = false
                            showDownloads.value = false
                            showSettings.value = false
                            showAbout.value = false
                            openPlaylist.value = null
                        }
                    },
                    modifier = Modifier.padding(bottom = 10.dp),
                    items = listOf(BottomBarItem(Icons.Filled.Explore, "发现"), BottomBarItem(Icons.Filled.Home, "音乐"), BottomBarItem(Icons.Filled.Person, "我的"))
                )
            }
        }
    }
}
