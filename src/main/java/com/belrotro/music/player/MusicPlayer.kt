/*
 * Keeps one process-wide ExoPlayer and publishes its playback as a StateFlow of PlayerState that
 * the UI can watch. init builds the player once. Its data source chain picks, for each request,
 * either the shared media cache or direct HTTP, and its listener turns player events into state
 * updates and into the callbacks the app has set. play does nothing until init has run; it may
 * start the foreground PlaybackService, writes the new song into state first, and then hands a
 * MediaItem to the player. While playWhenReady is true, a main-thread coroutine copies position
 * and duration into state every 200 ms, and release stops that loop and frees the player so a
 * later init can build a new one.
 */
package com.belrotro.music.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.belrotro.music.data.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * As an object, every caller shares the one player, state and callback slots, so assigning a
 * callback replaces whatever another caller set before.
 */
object MusicPlayer {

    private var _player: ExoPlayer? = null
    /**
     * Null before init and after release, so callers must handle the missing player.
     */
    val player: ExoPlayer? get() = _player

    // 缓存开关。
    // 设 false 时复用同一个 DataSource 但不走 SimpleCache 层 —— 运行时切换不用重建 ExoPlayer。
    @Volatile
    private var cacheEnabled: Boolean = true

    /**
     * Only data sources created after this call see the new value, because the factory reads the
     * flag per request; a stream that is already open keeps its current chain. The cache is
     * released only once init has stored a context.
     */
    fun setCacheEnabled(enabled: Boolean) {
        cacheEnabled = enabled
        if (!enabled) {
            // 关闭后立即释放 SimpleCache。
            appContext?.let { MediaCache.release() }
        }
    }

    /**
     * 每次 createDataSource 时根据 [cacheEnabled] 决定走缓存还是直连 HTTP。
     * 不能在 ExoPlayer Builder 时一次性固化 factory —— 否则用户切换开关后必须重启播放器才生效。
     */
    private fun buildSwitchingDataSourceFactory(httpFactory: DefaultHttpDataSource.Factory): DataSource.Factory =
        DataSource.Factory {
            val ctx = appContext
            // With no context, or with caching off, the cache is null and the request goes
            // straight to the HTTP factory.
            val cache = if (cacheEnabled && ctx != null) MediaCache.get(ctx) else null
            if (cache == null) {
                httpFactory.createDataSource()
            } else {
                // FLAG_IGNORE_CACHE_ON_ERROR：缓存层出错时让 CacheDataSource 降级到 upstream。
                CacheDataSource.Factory()
                    .setCache(cache)
                    .setUpstreamDataSourceFactory(httpFactory)
                    .setCacheWriteDataSinkFactory(
                        CacheDataSink.Factory()
                            .setCache(cache)
                            .setFragmentSize(5L * 1024 * 1024)
                    )
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                    .createDataSource()
            }
        }

    /**
     * 试听片段的时长区间：STATE_ENDED 时实际播放长度落在此区间内，
     * 视为片段被当成完整播完。
     */
    private const val CLIP_MIN_MS = 15_000L
    /**
     * Both ends are inclusive: an end at 30_000 ms counts as a clip, while 14_999 ms or 90_001 ms
     * do not.
     */
    private const val CLIP_MAX_MS = 90_000L

    /** 上一次 STATE_ENDED 时的播放长度（毫秒）。 */
    var lastEndedDurationMs: Long = 0
        /**
         * Written only by the STATE_ENDED handler, so it keeps the previous value until the next
         * song ends.
         */
        private set

    /** 当前正在播的 URL，由 [currentUrl] 暴露。 */
    private var playingUrl: String? = null

    /**
     * Holds the application context from init on, so no activity is kept alive by this singleton.
     */
    private var appContext: Context? = null

    /**
     * Main.immediate runs the tick and its state updates on the main thread, with no dispatch
     * delay when the caller is already on main. It lives as long as the player, so the work its
     * callbacks start (next song, retries) also runs after the screen that set them has gone.
     */
    internal val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    /**
     * At most one tick loop runs at a time, because startTick returns early while this job is
     * active.
     */
    private var tickJob: Job? = null

    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    fun currentUrl(): String? = playingUrl

    /**
     * Calling init again while a player exists does nothing, and the context passed in that call
     * is ignored.
     */
    fun init(context: Context) {
        if (_player != null) return
        appContext = context.applicationContext

        // 用浏览器同款 UA
        val upstreamFactory = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(
                mapOf("User-Agent" to PLAYER_UA)
            )
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
            .setAllowCrossProtocolRedirects(true)

        // 每次 createDataSource 按 cacheEnabled 决定走哪条链，切换开关
        // 不用重建 ExoPlayer 就能马上生效。
        val dataSourceFactory = buildSwitchingDataSourceFactory(upstreamFactory)

        val mediaSourceFactory = DefaultMediaSourceFactory(context.applicationContext)
            // DefaultDataSource reads downloaded files (plain paths) itself and hands http(s) to the factory.
            .setDataSourceFactory(DefaultDataSource.Factory(context.applicationContext, dataSourceFactory))

        // 缩短起播前所需的缓冲时长，让切歌后尽快出声。
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs */ 15_000,
                /* maxBufferMs */ 40_000,
                /* bufferForPlaybackMs */ 500,
                /* bufferForPlaybackAfterRebufferMs */ 1_000,
            )
            .build()

        val exo = ExoPlayer.Builder(context.applicationContext)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build().apply {
            addListener(object : Player.Listener {
                // The state's isPlaying follows playWhenReady rather than actual audio output, and
                // the position ticker starts and stops with it.
                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    _state.update { it.copy(isPlaying = playWhenReady) }
                    if (playWhenReady) startTick() else stopTick()
                }
                // This handler can only set isPlaying to false; setting it true is left to
                // onPlayWhenReadyChanged.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // 不直接用 isPlaying 覆盖：Buffering 瞬间 isPlaying 会短暂 false 但 playWhenReady 仍 true
                    if (!isPlaying && !playWhenReady) {
                        _state.update { it.copy(isPlaying = false) }
                    }
                }
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) {
                        // ENDED 的时长：优先用 ExoPlayer 报的 duration；没有有效值时
                        // 用最后一次 state tick 记下的 positionMs。
                        val playerDur = if (duration == C.TIME_UNSET || duration <= 0) 0L else duration
                        // If the duration is TIME_UNSET, the fallback is the last ticked position,
                        // for example 29_800 ms, which can trail the real end by up to one tick
                        // interval.
                        lastEndedDurationMs = if (playerDur > 0L) playerDur else _state.value.positionMs

                        // 判断是不是"试听片段被当成完整播完"的情况：
                        // - 当前歌不是本地文件且有 neteaseId
                        // - 播放长度落在试听片段区间内
                        // 其余情况按正常播完处理。
                        val actual = lastEndedDurationMs
                        val song = _state.value.song
                        val hasNeteaseId = song != null && song.localUri == null && song.neteaseId != null
                        // The clip path needs a registered onTruncatedPlayback. For a cloud song
                        // with a neteaseId ending at 30_000 ms, it receives (song, 30_000) and
                        // onSongFinished is skipped. A local file of the same length, or any song
                        // when the callback is null, goes to onSongFinished.
                        if (onTruncatedPlayback != null && song != null && hasNeteaseId &&
                            actual in CLIP_MIN_MS..CLIP_MAX_MS) {
                            onTruncatedPlayback?.invoke(song, actual)
                        } else {
                            onSongFinished?.invoke()
                        }
                    }
                }
                // Errors that arrive while state holds no song are dropped without calling any
                // callback.
                override fun onPlayerError(error: PlaybackException) {
                    // 透传给 UI 层重新取链
                    val song = _state.value.song ?: return
                    onPlaybackError?.invoke(song)
                }
            })
            // 后台播放也保持 CPU 与网络唤醒，避免被休眠掐断
            runCatching { setWakeMode(C.WAKE_MODE_NETWORK) }
            // Passing true lets the player manage audio focus itself; runCatching discards any
            // failure so init still completes.
            runCatching {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                    true
                )
            }
            // Pauses playback when the audio output becomes noisy, for example when headphones are
            // unplugged.
            runCatching { setHandleAudioBecomingNoisy(true) }
        }

        // The player is published only after the listener and audio settings are in place.
        _player = exo
    }

    /** 外部设置：播放出错时自动重新取链的回调 */
    var onPlaybackError: ((Song) -> Unit)? = null

    /**
     * 云端试听片段"被当成完整播完"时的回调，触发时不再调用 [onSongFinished]。
     */
    var onTruncatedPlayback: ((Song, Long) -> Unit)? = null

    /** 外部设置：当前播放结束（非错误）时的回调，上层据此切下一首 */
    var onSongFinished: (() -> Unit)? = null

    /** 外部设置：上一首请求的回调 */
    var onPrevRequested: (() -> Unit)? = null

    /** 外部设置：下一首请求的回调 */
    var onNextRequested: (() -> Unit)? = null

    /** 外部设置：收藏状态切换的回调 */
    var onFavoriteChanged: ((Boolean) -> Unit)? = null

    /**
     * 切歌、加载阶段临时占位：换上新歌，并把播放状态和进度清零。
     * 让 MiniPlayer / NowPlaying 立即显示新歌信息，不等 ExoPlayer.play() 挂上。
     */
    fun showPending(song: Song) {
        // 同一首歌不重置
        if (_state.value.song?.id == song.id) return
        // Clearing duration and position makes progress bars start from zero until play and the
        // ticker fill them in.
        _state.update {
            it.copy(song = song, isPlaying = false, positionMs = 0L, durationMs = 0L)
        }
    }

    /**
     * 根据设置里的 show_notification 决定是否启 PlaybackService，默认 true。
     * 每次 play 时读取，不会自动停止当前 service。
     */
    private fun isNotificationEnabled(): Boolean {
        // Before init there is no context, so the notification service counts as enabled.
        val ctx = appContext ?: return true
        return ctx.getSharedPreferences("belrotro_settings", Context.MODE_PRIVATE)
            .getBoolean("show_notification", true)
    }

    /**
     * player 当前 Media Item 的 mediaId（即 song.id）。
     */
    fun currentMediaId(): String? = _player?.currentMediaItem?.mediaId

    /**
     * 开始播放。[cacheKey] 非空时作为缓存 key（见 [MediaItem] 的 customCacheKey）。
     * 不传时退化到 ExoPlayer 默认行为（用整个 URI 当 key）。
     */
    fun play(song: Song, url: String, startPositionMs: Long = 0L, cacheKey: String? = null) {
        // Before init this returns silently and leaves state unchanged.
        val exo = _player ?: return

        // 起 PlaybackService —— 前提是用户没关通知栏
        if (isNotificationEnabled()) {
            appContext?.let { ctx ->
                runCatching {
                    // A failure to start the service is swallowed by runCatching and playback
                    // continues without it.
                    ContextCompat.startForegroundService(
                        ctx,
                        Intent(ctx, PlaybackService::class.java)
                    )
                }
            }
        }

        // State shows the song as playing before the player has prepared, and durationMs stays 0
        // until the first tick.
        _state.update {
            it.copy(
                song = song,
                isPlaying = true,
                positionMs = startPositionMs,
                durationMs = 0
            )
        }

        playingUrl = url
        // A null or blank cacheKey sets no custom key, so the cache keys on the URI.
        val item = MediaItem.Builder()
            .setUri(url)
            .setMediaId(song.id)    // 跟 song.id 对齐
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(song.title)
                    .setArtist(song.artist)
                    .setAlbumTitle(song.album)
                    .setArtworkUri(song.artwork?.let { Uri.parse(it) })
                    .build()
            )
            .apply { if (!cacheKey.isNullOrBlank()) setCustomCacheKey(cacheKey) }
            .build()
        // A negative start position is clamped to 0 for the player.
        exo.setMediaItem(item, startPositionMs.coerceAtLeast(0))
        exo.prepare()
        // Setting this to true fires onPlayWhenReadyChanged only when the value changes, which
        // starts the ticker; if it was already true, the ticker is already running.
        exo.playWhenReady = true
    }

    fun togglePlayPause() {
        val exo = _player ?: return
        // The toggle is decided by playWhenReady, so a player that is buffering with playWhenReady
        // set counts as playing and gets paused.
        if (exo.playWhenReady) exo.pause() else exo.play()
    }

    /**
     * 真实播放状态。
     * 优先读 player.playWhenReady；player 未初始化时 fallback 到 _state.isPlaying。
     */
    fun isPlaybackActive(): Boolean {
        val exo = _player
        return if (exo != null) exo.playWhenReady else _state.value.isPlaying
    }

    fun pause() {
        _player?.pause()
    }

    /**
     * The position is read back from the player right after the seek, so the clamped value is what
     * reaches state.
     */
    fun seekTo(positionMs: Long) {
        _player?.seekTo(positionMs.coerceAtLeast(0))
        // 暂停时进度不刷新，先把状态里的位置跟上。
        _player?.let { exo -> _state.update { it.copy(positionMs = exo.currentPosition.coerceAtLeast(0)) } }
    }

    /**
     * 当前播放的仍是 [song] 时，把它的封面换成 [artwork]。
     */
    fun updateArtwork(song: Song, artwork: String) {
        // The whole passed song is stored with the new artwork, not only its artwork field, and
        // only if its id still matches the current song.
        _state.update { if (it.song?.id == song.id) it.copy(song = song.copy(artwork = artwork)) else it }
    }

    /**
     * The loop ends by itself once the player is gone. A duration of TIME_UNSET becomes 0 through
     * coerceAtLeast.
     */
    private fun startTick() {
        if (tickJob?.isActive == true) return
        tickJob = scope.launch {
            while (true) {
                val exo = _player ?: break
                _state.update {
                    it.copy(
                        positionMs = exo.currentPosition.coerceAtLeast(0),
                        durationMs = exo.duration.coerceAtLeast(0)
                    )
                }
                // delay is where cancellation from stopTick takes effect and ends the loop.
                delay(TICK_INTERVAL_MS)
            }
        }
    }

    private fun stopTick() {
        tickJob?.cancel(); tickJob = null
    }

    /**
     * Callbacks, state and scope are left as they are, so a later init reuses them with a new
     * player.
     */
    fun release() {
        stopTick()
        _player?.release()
        _player = null
    }

    @Suppress("UnstableApiUsage")
    private const val TICK_INTERVAL_MS = 200L

    /** 播放请求使用的浏览器 User-Agent 串 */
    private const val PLAYER_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36"
}
