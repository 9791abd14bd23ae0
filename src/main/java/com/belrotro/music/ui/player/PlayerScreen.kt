/*
 * Renders the full-screen player on a dark gradient. It collects the view model's player, lyric,
 * mode, quality, favourite, playlist, download and comment flows, and draws the cover, lyrics,
 * seek bar, transport controls and a volume slider from them. A left swipe lays a full-screen
 * lyrics page over the main column, and a chosen PlayerSheet draws a bottom panel over both; the
 * back key closes the panel first, then the lyrics page. Lyric rows and the seek bar share one
 * remembered seek callback, so tapping a line and releasing the slider both end in
 * MainViewModel.seekTo. While shown, it switches the status bar to light icons and restores the
 * theme's setting on leave.
 */
package com.belrotro.music.ui.player

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.View
import android.view.Window
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrotro.music.data.model.LyricLine
import com.belrotro.music.data.model.NeteaseComment
import com.belrotro.music.data.model.Quality
import com.belrotro.music.data.model.Song
import com.belrotro.music.ui.CommentSort
import com.belrotro.music.ui.MainViewModel
import com.belrotro.music.ui.components.CoverImage
import com.belrotro.music.ui.components.GlassIconButton
import com.belrotro.music.ui.components.LiquidGlassColors
import com.belrotro.music.ui.components.isLightTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** 播放页文字色：深色背景上的主文字 / 次要文字。 */
private val PlayerText = Color.White
/**
 * Secondary text colour, also used at lowered alpha for lyric lines that are not current and for
 * comment timestamps.
 */
private val PlayerTextSecondary = Color(0xFFB8C0D8)
/**
 * Accent colour, passed as the dark scheme's primary so both sliders use it. It also highlights
 * the current lyric line, sung karaoke words, the chosen quality or sort, and the playing queue
 * row.
 */
private val PlayerAccent = Color(0xFFFFD28A)

/** 播放页上弹出的面板。 */
private enum class PlayerSheet(val title: String) {
    // Each entry's title becomes the panel header. Only COMMENTS needs teardown on close, which
    // closeSheet in PlayerScreen does.
    QUEUE("播放队列"), COMMENTS("评论"), QUALITY("音质"), DOWNLOAD("下载"), PLAYLIST("加入歌单")
}

/**
 * 全屏播放页：封面、歌词、进度、控制、音质 / 收藏 / 歌单 / 下载 / 音量；
 * 左滑打开全屏歌词（右滑或返回关闭），另有播放队列与评论面板。
 */
@Composable
fun PlayerScreen(viewModel: MainViewModel, onClose: () -> Unit, openLyrics: Boolean) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen's
    // lifecycle is below STARTED.
    val playerState by viewModel.playerState.collectAsStateWithLifecycle()
    val lyrics by viewModel.lyrics.collectAsStateWithLifecycle()
    val karaoke by viewModel.karaokeLyrics.collectAsStateWithLifecycle()
    val playMode by viewModel.playMode.collectAsStateWithLifecycle()
    val quality by viewModel.quality.collectAsStateWithLifecycle()
    val favorites by viewModel.favorites.collectAsStateWithLifecycle()
    val playlists by viewModel.playlists.collectAsStateWithLifecycle()
    // Kept as a State object instead of a delegated value, so the read happens inside
    // DownloadIndicator and not in this function's scope.
    val downloading = viewModel.downloading.collectAsStateWithLifecycle()
    val comments by viewModel.comments.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val song = playerState.song
    // positionMs drives both the current lyric index below and karaoke colouring. For lines
    // starting at 0, 5000 and 9000 ms and a position of 6000 ms, the index is 1; at 0 ms it is 0.
    val positionMs = playerState.positionMs
    // 当前行：开始时间不晚于播放进度的最后一行；进度在第一行之前时为 -1。
    val currentLyricIndex = lyrics.indexOfLast { it.timeMs <= positionMs }
    // Remembered per view model, so lyric rows get the same callback instance on every
    // recomposition and their own remember(onSeek, line) keys stay stable.
    val onSeek: (Long) -> Unit = remember(viewModel) { SeekToAction(viewModel) }
    // Keyed on openLyrics, so a new value of that argument resets the page to match it; otherwise
    // swipes and the close button change it locally.
    var showFullLyrics by remember(openLyrics) { mutableStateOf(openLyrics) }
    // null means no panel is open; only one panel can be open at a time.
    var sheet by remember { mutableStateOf<PlayerSheet?>(null) }
    // The scrim, the back key and panel dismissal all close through here, so the comment list is
    // cleared whenever the comments panel was the open one. Options that set sheet to null
    // directly are all in other panels.
    val closeSheet = {
        if (sheet == PlayerSheet.COMMENTS) viewModel.clearComments()
        sheet = null
    }

    // 面板和全屏歌词先于播放页本身响应返回键。
    BackHandler(enabled = sheet != null || showFullLyrics) {
        // The sheet is drawn above the lyrics page, so it closes first and a second press closes
        // the lyrics page. Once both are gone the handler is disabled and back presses go
        // elsewhere.
        if (sheet != null) closeSheet() else showFullLyrics = false
    }

    // 播放页是深色背景：显示期间状态栏用浅色图标，离开时按主题恢复。
    val view = LocalView.current
    // isLightTheme's result keys the effect below. A theme change disposes the old effect, writing
    // back the old flag, then re-applies light icons.
    val lightTheme = isLightTheme()
    DisposableEffect(lightTheme) {
        val window = (view.context as? Activity)?.window
        window?.let { WindowCompat.getInsetsController(it, view).isAppearanceLightStatusBars = false }
        // Returned as the effect's result; its dispose writes lightTheme back when the screen
        // leaves composition or the key changes. When the view's context is not an Activity,
        // window is null and neither step changes anything.
        StatusBarAppearanceEffect(window, view, lightTheme)
    }

    // 深色背景：按深色主题绘制玻璃按钮与滑块。
    MaterialTheme(colorScheme = darkColorScheme(primary = PlayerAccent)) {
        // The gradient Box stacks its children in order: main column, optional lyrics page,
        // optional sheet panel, so each later layer is drawn over the earlier ones.
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(LiquidGlassColors.Deep, LiquidGlassColors.Night)))
        ) {
            // Only a leftward swipe on the main column acts, opening the lyrics page; rightward
            // swipes are ignored here.
            Column(
                Modifier
                    .fillMaxSize()
                    .swipe { left -> if (left) showFullLyrics = true }
                    .statusBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    GlassIconButton(onClick = onClose, size = 40.dp) {
                        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "关闭", tint = PlayerText)
                    }
                    Spacer(Modifier.weight(1f))
                    GlassIconButton(onClick = { sheet = PlayerSheet.QUEUE }, size = 40.dp) {
                        Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "播放队列", tint = PlayerText)
                    }
                    Spacer(Modifier.size(8.dp))
                    // Opening the comments panel also starts loading comments for the current
                    // song.
                    GlassIconButton(onClick = { sheet = PlayerSheet.COMMENTS; viewModel.loadComments(song) }, size = 40.dp) {
                        Icon(Icons.AutoMirrored.Filled.Comment, contentDescription = "评论", tint = PlayerText)
                    }
                }
                CoverImage(
                    song?.artwork,
                    Modifier.padding(top = 12.dp).size(150.dp).clip(RoundedCornerShape(20.dp)),
                    iconSize = 48.dp,
                )
                Text(
                    song?.title ?: "未在播放", color = PlayerText, style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 12.dp),
                )
                Text(song?.artist.orEmpty(), color = PlayerTextSecondary, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                // weight(1f) gives the lyrics area all the height left over by the fixed rows
                // above and below it.
                LyricsList(lyrics, currentLyricIndex, Modifier.weight(1f), LyricsItemContentType(lyrics)) { index ->
                    LyricsItemContent(lyrics, currentLyricIndex, karaoke, positionMs, onSeek, index)
                }
                // The raw durationMs is passed; SeekBar guards a zero duration itself.
                SeekBar(positionMs, playerState.durationMs, onSeek)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows the current mode's label; each tap asks the view model to move to the
                    // next mode.
                    TextButton(onClick = { viewModel.cyclePlayMode() }) { Text(playMode.label, color = PlayerText) }
                    // Action objects remembered per view model keep the same onClick instance
                    // across recompositions.
                    GlassIconButton(onClick = remember(viewModel) { PlayPrevAction(viewModel) }) {
                        Icon(Icons.Filled.SkipPrevious, contentDescription = "上一首", tint = PlayerText)
                    }
                    GlassIconButton(onClick = remember(viewModel) { TogglePlayPauseAction(viewModel) }, size = 58.dp) {
                        Icon(
                            if (playerState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (playerState.isPlaying) "暂停" else "播放", tint = PlayerText,
                        )
                    }
                    GlassIconButton(onClick = { viewModel.playNext() }) {
                        Icon(Icons.Filled.SkipNext, contentDescription = "下一首", tint = PlayerText)
                    }
                    // Shown as a favourite only when a song is loaded and its id is in the
                    // favourites collection.
                    val favorite = song != null && song.id in favorites
                    GlassIconButton(onClick = { viewModel.toggleFavorite() }) {
                        Icon(
                            if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = if (favorite) "取消喜欢" else "喜欢",
                            tint = if (favorite) Color(0xFFFF5C7A) else PlayerText,
                        )
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = { sheet = PlayerSheet.QUALITY }) { Text(quality.label, color = PlayerText) }
                    GlassIconButton(onClick = { sheet = PlayerSheet.PLAYLIST }, size = 40.dp) {
                        Icon(Icons.AutoMirrored.Filled.PlaylistAdd, contentDescription = "加入歌单", tint = PlayerText)
                    }
                    GlassIconButton(onClick = { sheet = PlayerSheet.DOWNLOAD }, size = 40.dp) {
                        DownloadIndicator(downloading)
                    }
                }
                // VolumeRow reads and writes the system music stream directly, not through the
                // view model.
                VolumeRow()
            }

            // 全屏歌词页：左滑打开，右滑或返回关闭。
            if (showFullLyrics) {
                // Drawn over the main column inside the same Box. Only a rightward swipe acts,
                // closing the page.
                Column(
                    Modifier
                        .fillMaxSize()
                        .background(LiquidGlassColors.Night)
                        .swipe { left -> if (!left) showFullLyrics = false }
                        .statusBarsPadding()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        GlassIconButton(onClick = { showFullLyrics = false }, size = 40.dp) {
                            Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "关闭歌词", tint = PlayerText)
                        }
                        Text(
                            song?.title.orEmpty(), color = PlayerText, style = MaterialTheme.typography.titleMedium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 12.dp),
                        )
                    }
                    // Uses the same list component as the main column, so both scroll the current
                    // line to the third row; only the row renderer and content types differ.
                    LyricsList(lyrics, currentLyricIndex, Modifier.weight(1f), FullLyricsItemContentType(lyrics)) { index ->
                        FullLyricsItemContent(lyrics, currentLyricIndex, karaoke, positionMs, onSeek, index)
                    }
                }
            }

            // The sheet value is read once into current, so the when below picks content for that
            // panel.
            sheet?.let { current ->
                PlayerSheetPanel(current.title, onDismiss = closeSheet) {
                    when (current) {
                        PlayerSheet.QUEUE -> {
                            // The queue is read once when the queue panel enters composition and
                            // kept while it stays open; reopening the panel reads it again.
                            val queue = remember { viewModel.currentQueue() }
                            LazyColumn {
                                // onPick gets the row position, so playSong receives a queue
                                // index. The current row is found by comparing with the playing
                                // song's id, which is empty when nothing is loaded.
                                items(queue.size, contentType = QueueItemContentType(queue)) { index ->
                                    QueueItemContent(queue, song?.id.orEmpty(), { viewModel.playSong(it) }, index)
                                }
                            }
                        }
                        PlayerSheet.COMMENTS -> {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("共 ${comments.total} 条", color = PlayerTextSecondary, modifier = Modifier.weight(1f))
                                // One button per CommentSort entry. HOT is labelled 热门 and every
                                // other entry 最新, and the active sort is drawn in the accent
                                // colour.
                                CommentSort.entries.forEach { sort ->
                                    TextButton(onClick = { viewModel.setCommentSort(sort) }) {
                                        Text(
                                            if (sort == CommentSort.HOT) "热门" else "最新",
                                            color = if (comments.sort == sort) PlayerAccent else PlayerTextSecondary,
                                        )
                                    }
                                }
                            }
                            when {
                                // Checked in order: isLoading wins over error, and error wins over
                                // the list.
                                comments.isLoading -> CircularProgressIndicator(color = PlayerText)
                                comments.error != null -> Text(comments.error.orEmpty(), color = PlayerTextSecondary)
                                else -> LazyColumn {
                                    val items = comments.comments
                                    items(items.size, contentType = CommentsItemContentType(items)) { index ->
                                        // An index past the end of items throws here.
                                        val comment = items[index]
                                        CommentItem(comment)
                                    }
                                    // The load-more row is appended only when the model reports
                                    // more pages.
                                    if (comments.hasMore) {
                                        item { CommentLoadMoreRow(comments.isLoadingMore) { viewModel.loadMoreComments() } }
                                    }
                                }
                            }
                        }
                        // Picking a quality applies it and closes the panel by setting sheet to
                        // null directly.
                        PlayerSheet.QUALITY -> Quality.entries.forEach { q ->
                            SheetOption(q.label, q == quality) { viewModel.setQuality(q); sheet = null }
                        }
                        // Download options are never marked selected; each one starts a download
                        // at that quality and closes the panel.
                        PlayerSheet.DOWNLOAD -> Quality.entries.forEach { q ->
                            SheetOption("下载${q.label}", false) { viewModel.startDownload(q); sheet = null }
                        }
                        PlayerSheet.PLAYLIST -> {
                            // With no playlists only the hint shows, since the forEach below then
                            // adds nothing.
                            if (playlists.isEmpty()) Text("还没有歌单，可在「我的」中新建", color = PlayerTextSecondary)
                            playlists.forEach { pl ->
                                SheetOption(pl.name, false) {
                                    // A false result is reported to the user as the song already
                                    // being in that playlist; the panel closes either way.
                                    val added = viewModel.addSongToPlaylist(pl.id, song)
                                    Toast.makeText(context, if (added) "已加入「${pl.name}」" else "歌曲已在歌单中", Toast.LENGTH_SHORT).show()
                                    sheet = null
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 横向滑动：松手时位移超过阈值回调，参数为是否向左。 */
@Composable
private fun Modifier.swipe(onSwipe: (Boolean) -> Unit): Modifier {
    // pointerInput(Unit) never restarts its block, so the latest onSwipe is read through this
    // updated state instead of the one captured at first composition.
    val action by rememberUpdatedState(onSwipe)
    return pointerInput(Unit) {
        // total accumulates signed horizontal movement in pixels for one drag, negative meaning
        // leftward. A drag of −60dp passes the 48dp threshold and reports left = true; a 30dp drag
        // in either direction reports nothing.
        var total = 0f
        detectHorizontalDragGestures(
            onDragStart = { total = 0f },
            onDragEnd = { if (abs(total) > 48.dp.toPx()) action(total < 0f) },
        ) { _, amount -> total += amount }
    }
}

/**
 * Minutes are not wrapped into hours: 125000 ms gives "2:05" and 3725000 ms gives "62:05".
 */
private fun formatTime(ms: Long): String = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

/**
 * The slider works in a 0–1 fraction of the duration, and the elapsed-time label follows the thumb
 * while dragging.
 */
@Composable
private fun SeekBar(positionMs: Long, durationMs: Long, onSeek: (Long) -> Unit) {
    // 拖动期间只改本地值，松手后再 seek。
    var dragging by remember { mutableStateOf<Float?>(null) }
    // Kept at 1 ms or more so the division below never divides by zero. With a duration of 0 and a
    // positive position, the fraction clamps to 1, the thumb sits at the end and both labels read
    // "0:00".
    val duration = durationMs.coerceAtLeast(1L)
    // Clamped to 0..1, so a position past the reported duration pins the thumb at the end.
    val shown = dragging ?: (positionMs.toFloat() / duration).coerceIn(0f, 1f)
    // Seeks only once, on release. With a duration of 200000 ms, releasing at 0.25 seeks to 50000
    // ms; dragging then resets so the thumb follows positionMs again.
    Slider(
        value = shown,
        onValueChange = { dragging = it },
        onValueChangeFinished = {
            dragging?.let { onSeek((it * duration).toLong()) }
            dragging = null
        },
    )
    Row(Modifier.fillMaxWidth()) {
        // Built from shown rather than positionMs, so it reads the dragged time before the seek
        // happens.
        Text(formatTime((shown * duration).toLong()), color = PlayerTextSecondary, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.weight(1f))
        Text(formatTime(durationMs), color = PlayerTextSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

/** 歌词列表：当前行跟随进度滚动到上方第三行，[row] 画第 index 行。 */
@Composable
private fun LyricsList(
    items: List<LyricLine>,
    currentLyricIndex: Int,
    modifier: Modifier,
    contentType: (Int) -> Any?,
    row: @Composable (Int) -> Unit,
) {
    // Each list keeps its own scroll state, so the main and full-screen lists scroll
    // independently.
    val listState = rememberLazyListState()
    LaunchedEffect(currentLyricIndex) {
        // Scrolls so the current line is the third visible row: index 5 scrolls to item 2, indexes
        // 0 to 2 scroll to item 0, and −1 leaves the list where it is. A new index restarts the
        // effect, cancelling any running animation.
        if (currentLyricIndex >= 0) listState.animateScrollToItem((currentLyricIndex - 2).coerceAtLeast(0))
    }
    LazyColumn(modifier.fillMaxWidth(), state = listState) {
        // The placeholder is the only item when there are no lines, since items(0) adds none.
        if (items.isEmpty()) {
            item { Text("暂无歌词", color = PlayerTextSecondary, modifier = Modifier.fillMaxWidth().padding(top = 24.dp), textAlign = TextAlign.Center) }
        }
        items(items.size, contentType = contentType) { index -> row(index) }
    }
}

/**
 * Renders one lyric row, picked by index from items.
 */
@Composable
private fun LyricsItemContent(
    items: List<LyricLine>,
    currentLyricIndex: Int,
    karaoke: Boolean,
    positionMs: Long,
    onSeek: (Long) -> Unit,
    index: Int,
) {
    // index comes from the LazyColumn built over the same items, so it falls within the list.
    val line = items[index]
    val isCurrent = index == currentLyricIndex
    // Karaoke highlighting applies only to the current line, with karaoke on and word timings
    // present; a line with no words falls back to its plain text.
    val displayText: AnnotatedString = if (isCurrent && karaoke && line.words.isNotEmpty()) {
        karaokeLineText(line, positionMs)
    } else {
        AnnotatedString(line.text)
    }
    // Keyed on onSeek and line, so the click object is rebuilt only when either changes, not
    // on every position update.
    val onClick = remember(onSeek, line) { LyricsSeekAction(onSeek, line) }
    // clickable sits before padding, so taps on the padded area also seek. The semantics flag
    // marks the current line as selected for accessibility services.
    Text(
        text = displayText,
        modifier = Modifier
            .fillMaxWidth()
            .semantics { selected = isCurrent }
            .clickable(onClick = onClick)
            .padding(vertical = 7.dp),
        color = if (isCurrent) PlayerAccent else PlayerTextSecondary.copy(alpha = 0.7f),
        fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        style = if (isCurrent) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
    )
}

/** Renders one line of the full lyrics screen; tapping it seeks to the line. */
@Composable
private fun FullLyricsItemContent(
    items: List<LyricLine>,
    currentLyricIndex: Int,
    karaoke: Boolean,
    positionMs: Long,
    onSeek: (Long) -> Unit,
    index: Int,
) {
    val line = items[index]
    // A currentLyricIndex outside the list marks no line as current, so every line is
    // drawn plain.
    val isCurrent = index == currentLyricIndex
    // Only the current line is rendered word by word, and only when karaoke timing exists.
    val text = if (isCurrent && karaoke && !line.words.isEmpty()) {
        karaokeLineText(line, positionMs)
    } else {
        AnnotatedString(line.text)
    }
    val modifier = Modifier.fillMaxWidth().semantics { selected = isCurrent }
    // The click action is rebuilt only when onSeek or the line changes, so clickable keeps
    // the same lambda otherwise.
    val onClick = remember(onSeek, line) { FullLyricsSeekAction(onSeek, line) }
    // clickable comes before padding, so taps on the padded area also seek.
    val lineModifier = modifier.clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 11.dp)
    val textAlign = TextAlign.Center
    val fontSize = if (isCurrent) 23.sp else 16.sp
    // The current line is 23 sp text on 31 sp lines, the others 16 sp on 23 sp.
    val lineHeight = (if (isCurrent) 31 else 23).sp
    val weight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
    // Positional arguments fill text, modifier, color and fontSize in that order.
    Text(
        text, lineModifier,
        if (isCurrent) PlayerAccent else PlayerTextSecondary.copy(alpha = 0.55f),
        fontSize, fontWeight = weight, textAlign = textAlign, lineHeight = lineHeight,
    )
}

/** 卡拉 OK 高亮：已唱到的字用强调色，其余为次要色。 */
private fun karaokeLineText(line: LyricLine, positionMs: Long): AnnotatedString = buildAnnotatedString {
    // Each word is coloured whole once positionMs reaches its startMs; there is no partial fill.
    // With words starting at 1000 and 1500 ms and a position of 1200 ms, the first word is in the
    // accent colour and the second in the secondary colour.
    line.words.forEach { word ->
        withStyle(SpanStyle(color = if (positionMs >= word.startMs) PlayerAccent else PlayerTextSecondary)) {
            append(word.text)
        }
    }
}

/**
 * Both branches use the same tint, so only the shape changes.
 */
@Composable
private fun DownloadIndicator(downloading: State<Boolean>) {
    // Reading the state here makes a change recompose this slot, swapping between the 22dp
    // spinner and the download icon.
    if (downloading.value) {
        // Given a fixed 22dp size and a thin stroke so it fits the 40dp button in place of the
        // icon.
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = PlayerText.copy(alpha = 0.9f),
            strokeWidth = 2.dp,
        )
    } else {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = "下载",
            tint = PlayerText.copy(alpha = 0.9f),
        )
    }
}

/** 系统媒体音量。 */
@Composable
private fun VolumeRow() {
    val context = LocalContext.current
    // Looked up once and kept for as long as the row stays in composition.
    val audio = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Kept at 1 or more, so the slider range below never collapses to 0..0.
    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    // The first value is read during composition, and the effect below reads it again when it
    // runs. Volume changes made elsewhere, such as with hardware keys, are not picked up while the
    // row is shown, because nothing listens for them.
    var volume by remember { mutableIntStateOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC)) }
    // Re-reads the system volume whenever the row enters composition; nothing to release.
    DisposableEffect(audio) {
        volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        VolumeRowDisposable
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "音量", tint = PlayerTextSecondary)
        // Each change rounds the float to a whole step and writes it at once; flags 0 means the
        // system volume panel is not shown.
        Slider(
            value = volume.toFloat(),
            onValueChange = {
                volume = it.roundToInt()
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
            },
            valueRange = 0f..max.toFloat(),
            modifier = Modifier.weight(1f).padding(start = 8.dp),
        )
    }
}

/** 底部弹出的面板；点遮罩关闭。 */
@Composable
private fun PlayerSheetPanel(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // A click anywhere on the scrim dismisses the panel; the null indication means no ripple is
    // drawn.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty tap detector consumes taps inside the panel, so they do not reach the scrim's
        // clickable and dismiss it. The panel's height is capped at 560dp.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(LiquidGlassColors.Ink)
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(16.dp),
        ) {
            Text(title, color = PlayerText, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Content is laid out in this Column, which does not scroll; the queue and comments
            // lists scroll through their own LazyColumns.
            content()
        }
    }
}

/**
 * Shared option row for the quality, download and playlist panels; selected draws it in the accent
 * colour and in bold.
 */
@Composable
private fun SheetOption(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        color = if (selected) PlayerAccent else PlayerText,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
    )
}

/**
 * Renders one queue row; the row whose id matches currentSongId gets the arrow and highlight
 * colour.
 */
@Composable
private fun QueueItemContent(items: List<Song>, currentSongId: String, onPick: (Int) -> Unit, index: Int) {
    // index must lie within items, or this lookup throws.
    val song = items[index]
    // Matched by id, so songs sharing an id would all show as current.
    val isCurrent = song.id == currentSongId
    // onPick receives the list position, not the song id.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = QueueItemPickAction(onPick, index)).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (isCurrent) "▶ " else "  ",
            color = PlayerAccent,
        )
        // weight(1f) gives the column the width left after the marker, which lets the ellipsis
        // take effect.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = song.title,
                color = if (isCurrent) PlayerAccent else PlayerText,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = song.artist,
                color = PlayerTextSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * One comment entry: nickname and like count on top, then the text, then a timestamp. comment.time
 * is taken as milliseconds since the epoch and formatted in the device's locale and default time
 * zone.
 */
@Composable
private fun CommentItem(comment: NeteaseComment) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row {
            Text(comment.nickname, color = PlayerTextSecondary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
            Text("赞 ${comment.likedCount}", color = PlayerTextSecondary, style = MaterialTheme.typography.labelSmall)
        }
        Text(comment.content, color = PlayerText, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 2.dp))
        // A new formatter is built on each composition of the entry.
        Text(
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(comment.time)),
            color = PlayerTextSecondary.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** 评论列表末尾的「加载更多」行。 */
@Composable
private fun CommentLoadMoreRow(isLoadingMore: Boolean, onLoadMore: () -> Unit) {
    // Disabled while isLoadingMore is set, so taps do nothing until that page has loaded.
    Text(
        if (isLoadingMore) "加载中…" else "加载更多",
        color = PlayerAccent,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().clickable(enabled = !isLoadingMore, onClick = onLoadMore).padding(vertical = 12.dp),
    )
}

/**
 * Forwards the seek position to the view model unchanged.
 */
private class SeekToAction(
    private val viewModel: MainViewModel,
) : Function1<Long, Unit> {
    override fun invoke(position: Long) {
        viewModel.seekTo(position)
    }
}

/**
 * No-argument action bound to one view model, usable as a click handler.
 */
private class TogglePlayPauseAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.togglePlayPause()
    }
}

/**
 * No-argument action bound to one view model, usable as a click handler.
 */
private class PlayPrevAction(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.playPrev()
    }
}

/**
 * Created by the DisposableEffect in PlayerScreen. lightTheme is the value at creation, so dispose
 * restores the theme that was current when the effect started.
 */
private class StatusBarAppearanceEffect(
    private val window: Window?,
    private val view: View,
    private val lightTheme: Boolean,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, setting light status-bar appearance from lightTheme;
     * with no window, nothing changes.
     */
    override fun dispose() {
        if (window != null) {
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = lightTheme
        }
    }
}

/**
 * Disposing does nothing, so it suits effects with nothing to release.
 */
private object VolumeRowDisposable : DisposableEffectResult {
    /**
     * One object shared by every VolumeRow.
     */
    override fun dispose() {}
}

/**
 * Every row gets the same null type, so any row may reuse another's composition.
 */
private class QueueItemContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    // Queue items have no content type.
    override fun invoke(index: Int): Any? {
        // Indexing makes an index past the end throw IndexOutOfBoundsException; the element itself
        // is not used.
        items[index]
        return null
    }
}

/**
 * Captures index at creation, so each row reports its own position.
 */
private class QueueItemPickAction(
    private val onPick: (Int) -> Unit,
    private val index: Int,
) : Function0<Unit> {
    override fun invoke() {
        // In PlayerScreen, onPick passes this position on to playSong.
        onPick(index)
    }
}
