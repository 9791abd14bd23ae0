/*
 * Builds the app shell. It keeps tab and panel visibility in remembered state, collects the view
 * model's flows, and draws a Scaffold holding the dock bar and page body, with a slide-up player
 * and global dialogs layered above it. The bar content receives the MutableState holders
 * themselves and writes them directly, while the body receives each value paired with a setter
 * lambda. BarAutoHideConnection writes barCollapsedState, which in turn drives the barShift
 * animation. Back presses go through one priority chain that closes a single layer per press, and
 * NoticeDialogCard holds its dialog open until a countdown ends.
 */
package com.belrotro.music.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrotro.music.data.model.UserPlaylist
import com.belrotro.music.ui.components.GlassBackground
import com.belrotro.music.ui.components.isLightTheme
import com.belrotro.music.ui.player.PlayerScreen

/**
 * App 外壳：底部 Dock 导航 + 播放器浮层 + 全局对话框。
 * 导航状态为普通 remember 状态。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BelroTroRoot(viewModel: MainViewModel) {
    // Tab 0 is the fallback that the back chain returns to once no panel, dialog or player is
    // open.
    val tabState = remember { mutableIntStateOf(0) }
    var tab by tabState
    // barCollapsed is written through this holder by the scroll connection, and the bar and body
    // both read it.
    val barCollapsedState = remember { mutableStateOf(false) }
    var barCollapsed by barCollapsedState
    val density = LocalDensity.current
    // 底栏自动隐藏：随滚动收起，弹簧式平移。
    val barShift = animateFloatAsState(
        targetValue = if (barCollapsed) with(density) { 140.dp.toPx() } else 0f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow),
        label = "bottomBarAutoHide"
    )
    // 向下滚动收起底栏，向上滚动展开
    // Created once per composition lifetime; it writes barCollapsed through the captured
    // state, so later recompositions still see its changes.
    val barAutoHideConnection = remember { BarAutoHideConnection(barCollapsedState) }
    // Each panel flag keeps both its holder and a delegated var, because the bar content is handed
    // the holder while this function reads and writes the plain value.
    val showPlayerState = remember { mutableStateOf(false) }
    var showPlayer by showPlayerState
    val showFavoritesState = remember { mutableStateOf(false) }
    var showFavorites by showFavoritesState
    val showRecentsState = remember { mutableStateOf(false) }
    var showRecents by showRecentsState
    val showLocalState = remember { mutableStateOf(false) }
    var showLocal by showLocalState
    val showDownloadsState = remember { mutableStateOf(false) }
    var showDownloads by showDownloadsState
    val showDiscoverDetailState = remember { mutableStateOf(false) }
    var showDiscoverDetail by showDiscoverDetailState
    val showSettingsState = remember { mutableStateOf(false) }
    var showSettings by showSettingsState
    val showAboutState = remember { mutableStateOf(false) }
    var showAbout by showAboutState
    // showLogin and openLyrics need no holder, since only this function and value-plus-setter
    // pairs touch them.
    var showLogin by remember { mutableStateOf(false) }
    val openPlaylistState = remember { mutableStateOf<UserPlaylist?>(null) }
    var openPlaylist by openPlaylistState
    var openLyrics by remember { mutableStateOf(false) }

    // playerState stays a State object rather than a delegated value, so it is passed to the bar
    // content as a State.
    val playerState = viewModel.playerState.collectAsStateWithLifecycle()
    // navCommand is one-shot: the effect below acts on it and then calls consumeNavCommand.
    val navCommand by viewModel.navCommand.collectAsStateWithLifecycle()
    val noticeDialog by viewModel.noticeDialog.collectAsStateWithLifecycle()
    // Because updateDialog is shown with an empty onDismissRequest and the back chain swallows
    // presses while it is set, it cannot be dismissed from this screen.
    val updateDialog by viewModel.updateDialog.collectAsStateWithLifecycle()
    val serverTip by viewModel.serverTip.collectAsStateWithLifecycle()
    val suggest by viewModel.suggest.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val view = LocalView.current

    val lightTheme = isLightTheme()
    // SideEffect runs after every committed composition, so the status-bar icon style follows the
    // theme; if view.context is not an Activity, nothing is changed.
    SideEffect {
        val act = view.context as? Activity
        act?.window?.let { window ->
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = lightTheme
        }
    }

    // Keyed on serverTip, this effect restarts whenever the tip changes, and a null tip does
    // nothing.
    LaunchedEffect(serverTip) {
        serverTip?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeServerTip()
        }
    }
    // 响应系统通知栏导航：切到歌词页或打开播放器
    LaunchedEffect(navCommand) {
        // openLyrics is set before showPlayer so that PlayerScreen first appears with the
        // requested page.
        navCommand?.let { cmd ->
            openLyrics = cmd.openLyrics
            showPlayer = true
            viewModel.consumeNavCommand()
        }
    }

    // 系统/手势返回键处理（优先级从高到低）。
    val searchExpanded = suggest.expanded
    // These are the stacked panels that back closes one by one, in the order of the when branches
    // below.
    val anyPanelOpen = showLogin || showAbout || showSettings || openPlaylist != null ||
        showFavorites || showRecents || showLocal || showDownloads
    // The handler is enabled only when some branch below applies; otherwise the system's default
    // back behaviour takes over.
    BackHandler(enabled = showPlayer || noticeDialog != null || updateDialog != null ||
        showDiscoverDetail || anyPanelOpen || tab != 0 || searchExpanded) {
        // Only the first matching branch runs on each press. For example, with the player open,
        // favorites open and tab 2 selected, the first press closes the player, the second closes
        // favorites, the third returns to tab 0, and the fourth falls through to the system.
        when {
            showPlayer -> { openLyrics = false; showPlayer = false }
            // This branch comes after showPlayer, so with the player and a dialog both open, back
            // still closes the player. While only a dialog is set, the press is consumed and
            // nothing changes.
            noticeDialog != null || updateDialog != null -> Unit // 弹窗拦截返回
            searchExpanded -> viewModel.dismissSuggest()
            showDiscoverDetail -> showDiscoverDetail = false
            showLogin -> showLogin = false
            showAbout -> showAbout = false
            showSettings -> showSettings = false
            openPlaylist != null -> openPlaylist = null
            showFavorites -> showFavorites = false
            showRecents -> showRecents = false
            showLocal -> showLocal = false
            showDownloads -> showDownloads = false
            tab != 0 -> tab = 0
        }
    }

    // Later children of the Box draw on top: the Scaffold first, then the player overlay, then the
    // dialogs.
    Box(Modifier.fillMaxSize()) {
        GlassBackground {
          // A transparent container lets the GlassBackground show through behind the bar and body.
          Scaffold(
            containerColor = Color.Transparent,
            bottomBar = {
                // 液态玻璃底栏，自动隐藏经 barShift 平移。
                // barShift is in pixels. For example, at a density of 2.75, the collapsed
                // target of 140.dp becomes 385 px downward.
                BelroTroRootBarContent(showPlayerState, barShift, barCollapsedState, viewModel,
                    playerState, tabState, showDiscoverDetailState, showFavoritesState, showRecentsState,
                    showLocalState, showDownloadsState, showSettingsState, showAboutState, openPlaylistState)()
            }
          ) { padding ->
            // 底栏自动隐藏连接，交给各页面的列表滚动。
            BelroTroRootBodyContent(padding, tab, { tab = it }, barCollapsed, barAutoHideConnection,
                showLogin, { showLogin = it }, showAbout, { showAbout = it }, showSettings, { showSettings = it },
                openPlaylist, { openPlaylist = it }, showDiscoverDetail, { showDiscoverDetail = it },
                showFavorites, { showFavorites = it }, showRecents, { showRecents = it },
                showLocal, { showLocal = it }, showDownloads, { showDownloads = it }, viewModel)
          }
        }

        // 底部上滑弹出的播放视图
        AnimatedVisibility(
            visible = showPlayer,
            modifier = Modifier.fillMaxSize(),
            enter = slideInVertically(animationSpec = spring(dampingRatio = 0.5f, stiffness = Spring.StiffnessMediumLow)) { it },
            exit = slideOutVertically(animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)) { it }
        ) {
            // Closing the player also clears openLyrics, so the next open that doesn't come from a
            // nav command starts on the main player view.
            PlayerScreen(viewModel, onClose = { openLyrics = false; showPlayer = false }, openLyrics = openLyrics)
        }

        // 公告弹窗
        noticeDialog?.let { dlg ->
            NoticeDialogCard(dialog = dlg, onDismiss = { viewModel.dismissNotice() })
        }

        // 更新弹窗（不可取消）
        updateDialog?.let { (version, url) ->
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(onClick = {
                        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                        catch (_: Exception) { Toast.makeText(context, "无法打开下载链接", Toast.LENGTH_SHORT).show() }
                    }) { Text("立即下载") }
                },
                title = { Text("发现新版本") },
                text = { Text("当前版本与最新版本不一致，已为你推送新版本 ${version.ifBlank { "最新版" }}，请更新后继续使用。") }
            )
        }
    }
}

/**
 * Counts down dialog.seconds once per second, and allows dismissal by the button or an outside tap
 * only after the count reaches 0. For example, with seconds = 3 the label reads 3s, 2s, 1s, and
 * after about three seconds canClose becomes true. A value of 0 or less can be closed at once.
 */
@Composable
private fun NoticeDialogCard(dialog: NoticeDialog, onDismiss: () -> Unit) {
    var remain by remember { mutableIntStateOf(dialog.seconds) }
    LaunchedEffect(dialog) {
        // remember is not keyed on dialog, so when a new dialog arrives this reset restarts the
        // countdown from its own seconds.
        remain = dialog.seconds
        while (remain > 0) {
            kotlinx.coroutines.delay(1000)
            remain -= 1
        }
    }
    // canClose is recomputed on every recomposition that remain triggers, so the button enables
    // itself on the tick that reaches 0.
    val canClose = remain <= 0
    AlertDialog(
        onDismissRequest = { if (canClose) onDismiss() },
        confirmButton = {
            TextButton(onClick = { onDismiss() }, enabled = canClose) {
                Text(if (canClose) "我知道了" else "我知道了（${remain}s）")
            }
        },
        title = { Text("公告") },
        text = {
            Column(Modifier.fillMaxWidth()) {
                // The height cap of 260.dp combined with verticalScroll makes long notices scroll
                // inside the dialog instead of stretching it.
                Text(
                    dialog.content,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState())
                )
                // The countdown hint shows only while closing is blocked, and it disappears
                // together with the number on the button.
                if (!canClose) {
                    Text(
                        "阅读倒计时 ${remain}s",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
        }
    )
}
