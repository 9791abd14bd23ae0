/*
 * Holds the app's screen state as StateFlows and turns each user action (search, suggestions,
 * discovery, playlist detail, comments, lyrics, settings, account and playback) into calls on the
 * repositories, the singleton stores and the MusicPlayer object. Settings are read from
 * SharedPreferences when the view model is built and written back by each setter. The init block
 * installs callbacks on MusicPlayer, so finished, truncated and failed playback flows back into
 * playNext, playSong or playResolved. Playback runs playSong → playResolved (in MusicPlayer.scope)
 * → MusicPlayer.play, then loadLyrics and prefetchNext. The queue is playlistOverride or the
 * search results, and currentIndex is a position in that queue. Sequence counters (searchSeq,
 * playRequestSeq), a keyword check and a current-song check drop results that arrive after a newer
 * request has replaced theirs.
 */
package com.belrotro.music.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.belrotro.music.data.CloudSync
import com.belrotro.music.data.DownloadsStore
import com.belrotro.music.data.FavoritePlaylistStore
import com.belrotro.music.data.FavoriteStore
import com.belrotro.music.data.NetworkUtils
import com.belrotro.music.data.PlaylistStore
import com.belrotro.music.data.RecentStore
import com.belrotro.music.data.model.CHART_PLAYLIST_ID
import com.belrotro.music.data.model.LyricLine
import com.belrotro.music.data.model.LyricTiming
import com.belrotro.music.data.model.NeteaseComment
import com.belrotro.music.data.model.NeteaseSong
import com.belrotro.music.data.model.Playlist
import com.belrotro.music.data.model.Quality
import com.belrotro.music.data.model.Song
import com.belrotro.music.data.model.SongSuggestion
import com.belrotro.music.data.model.UserPlaylist
import com.belrotro.music.data.remote.Announcement
import com.belrotro.music.data.remote.AppConfig
import com.belrotro.music.data.remote.ImageProxy
import com.belrotro.music.data.remote.NeteasePlayResolver
import com.belrotro.music.data.remote.NetworkModule
import com.belrotro.music.data.remote.Saying
import com.belrotro.music.data.remote.ServerConfig
import com.belrotro.music.data.remote.ServerRepository
import com.belrotro.music.data.remote.ServerUser
import com.belrotro.music.data.remote.UserStore
import com.belrotro.music.data.repository.MusicRepository
import com.belrotro.music.data.repository.NeteaseRepository
import com.belrotro.music.player.AudioPrefetcher
import com.belrotro.music.player.MediaCache
import com.belrotro.music.player.MusicPlayer
import com.belrotro.music.player.PlaybackService
import com.belrotro.music.player.PlayerState
import com.belrotro.music.ui.theme.CoverColorExtractor
import com.belrotro.music.ui.theme.ThemeMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.math.abs

/**
 * The hot-comment cap of 100 equals two pages of 50.
 */
internal const val COMMENT_PAGE_SIZE = 50

internal const val COMMENT_HOT_LIMIT = 100  // 热评保留数

/**
 * 集中管理应用的状态与播放控制：
 * 搜索 / 歌词、网易云发现 / 歌单 / 评论、排行榜、我的喜欢、本地歌单、历史记录、
 * 下载、主题、查询建议、播放队列与播放设置。
 */
class MainViewModel(
    internal val repository: MusicRepository,
    internal val neteaseRepository: NeteaseRepository,
    /** 网易云歌曲播放链接解析器。 */
    internal val neteasePlayResolver: NeteasePlayResolver,
    internal val appContext: Context,
) : ViewModel() {

    /**
     * One preference file backs every setting flow below, plus the notice-popup counter. Values
     * are read once here at construction. Each setter then updates its flow and writes with
     * apply(), so the write is asynchronous. During this session the flows, not the file, are what
     * the rest of the class reads.
     */
    private val prefs = appContext.getSharedPreferences(
        "belrotro_settings",
        Context.MODE_PRIVATE,
    )

    // ---- 搜索 ----
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    private val _suggest = MutableStateFlow(SuggestUiState())
    val suggest: StateFlow<SuggestUiState> = _suggest.asStateFlow()

    private var searchJob: Job? = null
    private var suggestJob: Job? = null
    /**
     * Incremented for every submitted search and whenever the keyword is cleared. loadPageInternal
     * captures the value at launch and compares it after the network call. A response for an older
     * request, or one that lands after the box was emptied, is dropped even if cancelling its job
     * did not stop it in time.
     */
    private var searchSeq = 0L

    // ---- 歌词 ----
    private val _lyrics = MutableStateFlow<List<LyricLine>>(emptyList())
    val lyrics: StateFlow<List<LyricLine>> = _lyrics.asStateFlow()

    // ---- 设置 ----
    private val _quality = MutableStateFlow(
        Quality.entries.firstOrNull { it.name == prefs.getString(KEY_QUALITY, null) } ?: Quality.HIGH
    )
    val quality: StateFlow<Quality> = _quality.asStateFlow()

    /**
     * valueOf throws on a stored name that matches no ThemeMode entry, and the catch turns that
     * into LIGHT. The quality flow above avoids the throw instead: it matches by name with
     * firstOrNull and falls back to HIGH for a missing or unknown value.
     */
    private val _themeMode = MutableStateFlow(
        try {
            ThemeMode.valueOf(prefs.getString("theme_mode", ThemeMode.LIGHT.name) ?: ThemeMode.LIGHT.name)
        } catch (_: Throwable) {
            ThemeMode.LIGHT
        },
    )
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    // ==================== 设置 / 功能开关 ====================
    // 全部持久化到 SharedPreferences（prefs），状态用 StateFlow 暴露给 UI。

    /** 通知栏显示开关。 */
    private val _showNotification = MutableStateFlow(prefs.getBoolean(KEY_SHOW_NOTIFICATION, true))
    val showNotification: StateFlow<Boolean> = _showNotification.asStateFlow()

    /** 逐字歌词（卡拉 OK）开关。 */
    private val _karaokeLyrics = MutableStateFlow(prefs.getBoolean(KEY_KARAOKE_LYRICS, true))
    val karaokeLyrics: StateFlow<Boolean> = _karaokeLyrics.asStateFlow()

    /** 后台预缓下一首歌曲的开关（默认开启）。 */
    private val _prefetchNext = MutableStateFlow(prefs.getBoolean(KEY_PREFETCH_NEXT, true))
    val prefetchNextEnabled: StateFlow<Boolean> = _prefetchNext.asStateFlow()

    /**
     * 播放缓存开关（边听边存）：播放时把音频写入 [MediaCache]，再次播放可直接命中缓存。
     * 默认开启；关掉后直连播放不落盘。
     */
    private val _listenCache = MutableStateFlow(prefs.getBoolean(KEY_LISTEN_CACHE, true))
    val listenCacheEnabled: StateFlow<Boolean> = _listenCache.asStateFlow()

    /** 系统动态取色开关。 */
    private val _systemDynamicColor =
        MutableStateFlow(prefs.getBoolean(KEY_SYSTEM_DYNAMIC_COLOR, true))
    val systemDynamicColorEnabled: StateFlow<Boolean> = _systemDynamicColor.asStateFlow()

    /**
     * 封面取色开关：开启后，取当前播放封面的主色作为 App 的种子色，配色跟随封面变化；
     * 关闭或无播放时回落到系统取色。默认开启。
     */
    private val _coverDynamicColor =
        MutableStateFlow(prefs.getBoolean(KEY_COVER_DYNAMIC_COLOR, true))
    val coverDynamicColorEnabled: StateFlow<Boolean> = _coverDynamicColor.asStateFlow()

    /**
     * 当前播放封面提取出的动态种子色（未开启 / 无封面 / 取色失败时为 null）。
     */
    internal val _coverSeed = MutableStateFlow<Color?>(null)
    val coverSeed: StateFlow<Color?> = _coverSeed.asStateFlow()

    // ---- 播放 ----
    val playerState: StateFlow<PlayerState> = MusicPlayer.state

    // ---- 我的喜欢 ----
    val favorites: StateFlow<Set<String>> = FavoriteStore.favoriteIds
    val favoriteSongs: StateFlow<List<Song>> = FavoriteStore.songs

    // ---- 本地歌单 ----
    val playlists: StateFlow<List<UserPlaylist>> = PlaylistStore.playlists

    // ---- 收藏歌单（来自发现页）----
    val favoritePlaylists: StateFlow<List<Playlist>> = FavoritePlaylistStore.playlists
    val favoritePlaylistIds: StateFlow<Set<String>> = FavoritePlaylistStore.ids

    // ---- 历史记录 ----
    val recentSongs: StateFlow<List<Song>> = RecentStore.recents

    // ---- 已下载 / 离线（本地，用于离线播放）----
    val downloads: StateFlow<List<Song>> = DownloadsStore.downloads
    /** 是否正在下载（用于按钮禁用 / loading 态）。 */
    internal val _downloading = MutableStateFlow(false)
    val downloading: StateFlow<Boolean> = _downloading.asStateFlow()

    // ---- 播放模式 ----
    private val _playMode = MutableStateFlow(
        try {
            // Same fallback as the theme: a missing or unrecognised stored name yields SEQUENCE
            // rather than an exception during construction.
            PlayMode.valueOf(prefs.getString(KEY_PLAY_MODE, PlayMode.SEQUENCE.name) ?: PlayMode.SEQUENCE.name)
        } catch (_: Throwable) {
            PlayMode.SEQUENCE
        },
    )
    val playMode: StateFlow<PlayMode> = _playMode.asStateFlow()

    /** 请求打开播放页的一次性指令（携带是否直接展开歌词）。 */
    private val _navCommand = MutableStateFlow<PlayerNavCommand?>(null)
    /**
     * The value stays set until consumeNavCommand clears it. The UI must clear it after
     * navigating, or a collector that starts later sees the same request again.
     */
    val navCommand: StateFlow<PlayerNavCommand?> = _navCommand.asStateFlow()

    // ==================== 后台 / 管理端连接 ====================
    // 启动、登录、播放会上报到管理端后台。

    private val _user = MutableStateFlow<ServerUser?>(null)
    val user: StateFlow<ServerUser?> = _user.asStateFlow()

    /** 远程开关 + 公告 / 更新配置（启动时获取）。 */
    private val _appConfig = MutableStateFlow<AppConfig?>(null)
    val appConfig: StateFlow<AppConfig?> = _appConfig.asStateFlow()

    /** 系统公告列表。 */
    private val _announcements = MutableStateFlow<List<Announcement>>(emptyList())
    val announcements: StateFlow<List<Announcement>> = _announcements.asStateFlow()

    /**
     * 「每日一言」：启动时拉取一次，之后每分钟刷新；为 null 时不显示。
     */
    private val _saying = MutableStateFlow<Saying?>(null)
    val saying: StateFlow<Saying?> = _saying.asStateFlow()

    /** 待弹出的公告弹窗内容（启动时由远程公告配置触发，按次数限制）。 */
    private val _noticeDialog = MutableStateFlow<NoticeDialog?>(null)
    val noticeDialog: StateFlow<NoticeDialog?> = _noticeDialog.asStateFlow()

    /** 待提示的新版本（版本号, 下载链接），发现更高版本时由启动流程写入。 */
    private val _updateDialog = MutableStateFlow<Pair<String, String>?>(null)
    /**
     * The pair is (latestVersion, downloadUrl). It is written only when both strings are non-blank
     * and isNewerVersion reports the remote version as higher. dismissUpdate sets it back to null.
     */
    val updateDialog: StateFlow<Pair<String, String>?> = _updateDialog.asStateFlow()

    /**
     * 发现页数据：推荐 / 排行榜预览 / 热门歌单一次性并发拉取。
     */
    private val _discover = MutableStateFlow(DiscoverUiState())
    val discover: StateFlow<DiscoverUiState> = _discover.asStateFlow()

    /** 歌单详情页的状态（排行榜详情也复用这里）。 */
    private val _playlistDetail = MutableStateFlow(PlaylistDetailUiState())
    val playlistDetail: StateFlow<PlaylistDetailUiState> = _playlistDetail.asStateFlow()

    private val _comments = MutableStateFlow(CommentsUiState())
    val comments: StateFlow<CommentsUiState> = _comments.asStateFlow()

    /** 评论池：累积已拉取的全部评论（热评 + 最新），用于「热门 / 最新」切换排序。 */
    private val commentPool = ArrayList<NeteaseComment>()

    /**
     * Paging cursor for the comment sheet: the resolved song id (null blocks loadMoreComments),
     * the offset sent with the next page request, whether the server reported more, and the total
     * count to display. loadComments and clearComments reset all four together with commentPool.
     */
    private var commentSongId: String? = null
    private var commentOffset = 0
    private var commentHasMore = false
    private var commentTotal = 0L

    // ---- 播放错误保护 ----
    private var lastPlaybackErrorAt = 0L
    /**
     * Set when a LOSSLESS failure triggers the single same-quality retry. It is cleared by the
     * next handled failure before that failure falls back a quality step, so lossless gets one
     * retry per failure streak.
     */
    private var losslessRetried = false
    /**
     * playSong and the error handler increment this before launching playResolved. playResolved
     * compares its own value before and after resolving the link, so only the most recent request
     * reaches MusicPlayer.play.
     */
    private var playRequestSeq = 0L

    /**
     * 统一提示文案，UI 消费后清空。
     */
    internal val _serverTip = MutableStateFlow<String?>(null)
    val serverTip: StateFlow<String?> = _serverTip.asStateFlow()

    /** 显式设置的播放队列（歌单 / 历史 / 喜欢 / 下载等），为 null 时使用搜索结果。 */
    private var playlistOverride: List<Song>? = null

    /**
     * 当前播放队列：优先使用 [playlistOverride]，否则为搜索结果。
     */
    private val playlist: List<Song> get() = playlistOverride ?: _uiState.value.songs

    /**
     * 当前播放歌曲在 [playlist] 中的下标，供上下一首定位；播放时显式记录，换音质时沿用。
     */
    private var currentIndex = -1

    // ---- 试听截断检测 ----
    // 记录每首歌上次截断时的播放时长与重试次数；再次以相近时长截断说明该源只给了试听。
    private val clipDurationById = mutableMapOf<String, Long>()
    private val clipRetryById = mutableMapOf<String, Int>()

    /**
     * MusicPlayer is a shared object: each callback assignment below replaces the one held there,
     * and the lambdas capture this view model. The callbacks are therefore bound to whichever
     * instance was constructed last.
     */
    init {
        FavoriteStore.init(appContext)
        PlaylistStore.init(appContext)
        FavoritePlaylistStore.init(appContext)
        RecentStore.init(appContext)
        DownloadsStore.init(appContext)
        // 播放完成 → 按播放模式自动续播。
        MusicPlayer.onSongFinished = {
            playNext(auto = true)
        }
        // 试听截断检测：先标记试听链接并重新解析当前歌曲，多次截断后跳到下一首。
        MusicPlayer.onTruncatedPlayback = { song, actualMs ->
            val lastClipMs = clipDurationById[song.id]
            clipDurationById[song.id] = actualMs
            val retried = clipRetryById[song.id] ?: 0
            // 同一首以相近时长再次被截 / 已重试两次 → 直接跳过，避免循环。
            val alreadyClip = lastClipMs != null && abs(lastClipMs - actualMs) < 2000
            if (alreadyClip || retried >= 2) {
                // Worked case: a first cut at 30 000 ms marks the URL and retries. If the retry is
                // cut at 31 200 ms, the gap is under 2 000 ms, so the source counts as trial-only
                // and playback moves on. Cuts at clearly different lengths retry twice, because
                // the count goes 0 → 1 → 2. The third cut skips.
                playNext(auto = true)
            } else {
                clipRetryById[song.id] = retried + 1
                // Only the URL MusicPlayer is currently playing is reported to the resolver. When
                // currentUrl() is null, nothing is marked, but the cached copy is still dropped
                // and the song re-resolved.
                MusicPlayer.currentUrl()?.let { neteasePlayResolver.markTrialUrl(it) }
                // The clip sits in the listen cache under the song's key; drop it so the new link is fetched.
                runCatching { MediaCache.get(appContext).removeResource(MediaCache.cacheKey(song.id, _quality.value.name)) }
                _serverTip.value = "该音源仅提供试听片段，正在自动切换音源"
                val idx = currentIndex
                // Replaying the same index goes through playSong, which bumps playRequestSeq and
                // resolves a fresh link at the current quality. If the queue has changed so
                // currentIndex no longer fits, the handler advances instead of replaying.
                if (idx in playlist.indices) playSong(idx) else playNext(auto = true)
            }
        }
        // 通知栏 / 锁屏的「上一首 / 下一首」按钮 → 走与本页按钮相同的逻辑。
        MusicPlayer.onPrevRequested = { playPrev() }
        // Both buttons call with auto = false. At the end of a SEQUENCE queue, the notification's
        // next therefore wraps to the first song instead of stopping.
        MusicPlayer.onNextRequested = { playNext() }
        // 通知栏的「喜欢」与本页一样同步到云端。
        MusicPlayer.onFavoriteChanged = { MusicPlayer.scope.launch { pushFavoritesToCloud() } }

        // 预热音乐仓库。
        viewModelScope.launch { repository.warmUp() }

        // 播放失败：无损先按同音质重试一次，仍失败则自动降级一档音质重试；2 秒内的重复错误忽略。
        MusicPlayer.onPlaybackError = onPlaybackError@{ song ->
            val curSong = MusicPlayer.state.value.song
            // Errors for a song other than the one the player currently shows are ignored, so a
            // late error from a replaced track cannot change quality or restart playback.
            if (curSong?.id == song.id) {
                val now = System.currentTimeMillis()
                // Errors arriving within 2 000 ms of the last handled one are dropped. For
                // example, errors at 10 000 ms and 11 500 ms produce one retry, and a third at 12
                // 100 ms is handled again.
                if (now - lastPlaybackErrorAt < 2000) return@onPlaybackError
                lastPlaybackErrorAt = now
                val idx = currentIndex
                if (idx in playlist.indices) {
                    // The position is captured before retrying, so playResolved resumes from where
                    // the failing stream stopped instead of from the start.
                    val pos = MusicPlayer.state.value.positionMs
                    if (_quality.value == Quality.LOSSLESS && !losslessRetried) {
                        losslessRetried = true
                        _serverTip.value = "无损直链加载失败，正在重试…"
                        val seq = ++playRequestSeq
                        MusicPlayer.scope.launch { playResolved(idx, pos, seq) }
                        return@onPlaybackError
                    }
                    losslessRetried = false
                    if (_quality.value != Quality.STANDARD) {
                        // Falls back one step: LOSSLESS goes to HIGH, and any other quality that
                        // is not STANDARD goes to STANDARD. Only the flow is changed, not prefs,
                        // so the next launch starts again at the quality the user chose. At
                        // STANDARD nothing is retried.
                        val fallback = if (_quality.value == Quality.LOSSLESS) Quality.HIGH else Quality.STANDARD
                        _quality.value = fallback
                        _serverTip.value = "当前音质播放失败，已自动切换至 ${fallback.label}"
                        val seq = ++playRequestSeq
                        MusicPlayer.scope.launch { playResolved(idx, pos, seq) }
                    }
                }
            }
        }

        // ==================== 后台 / 管理端：启动流程 ====================
        // 每次启动上报一次，并拉取远程配置 / 公告 / 每日一言；已登录则刷新用户信息并同步云端数据。
        UserStore.init(appContext)
        ImageProxy.setProxy(ServerConfig.BUILTIN_IMAGE_PROXY)
        // Startup calls run one after another in this coroutine: launch report, remote config,
        // announcements, saying, then the profile and cloud sync when a token exists. The notice
        // and update checks come last so they read the fetched config. A null config skips both
        // checks.
        viewModelScope.launch {
            ServerRepository.reportLaunch()
            // Until this assignment, _appConfig is null. playSong and startDownload check only a
            // non-null config, and requestSuggestions blocks only on an explicit false, so all
            // three features stay available while the config is loading or failed to load.
            _appConfig.value = ServerRepository.appConfig()
            _announcements.value = ServerRepository.announcements() ?: emptyList()
            _saying.value = fetchSaying()
            if (UserStore.isLoggedIn()) {
                _user.value = ServerRepository.me()
                CloudSync.syncAfterLogin()
            }

            // 公告弹窗：开启且展示次数未用完时弹出。
            _appConfig.value?.let { cfg ->
                val msg = cfg.notice?.takeIf { cfg.isAnnouncementPopup && it.isNotBlank() }
                if (msg != null) {
                    // The shown-count lives in prefs, is incremented before the dialog is set, and
                    // is never reset in this class. With noticeTimesInt = 3, the popup appears on
                    // the first three launches that fetch an enabled notice, whatever the notice
                    // text is.
                    val limit = cfg.noticeTimesInt
                    val shown = prefs.getInt(KEY_NOTICE_SHOWN, 0)
                    if (shown < limit) {
                        prefs.edit().putInt(KEY_NOTICE_SHOWN, shown + 1).apply()
                        _noticeDialog.value = NoticeDialog(msg, cfg.noticeSecondsInt)
                    }
                }
            }

            // 版本更新：接口下发的 latest_version 高于当前版本 → 弹确认更新对话框。
            _appConfig.value?.let { cfg ->
                if (cfg.latestVersion.isNotBlank() &&
                    isNewerVersion(cfg.latestVersion, currentVersionName()) &&
                    cfg.downloadUrl.isNotBlank()
                ) {
                    // The pair stays set until dismissUpdate clears it. Nothing here persists a
                    // dismissal, so the dialog returns on every launch while the remote version
                    // stays higher.
                    _updateDialog.value = cfg.latestVersion to cfg.downloadUrl
                }
            }
        }

        // 每分钟刷新一次「每日一言」。
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled when the view model is cleared, and delay is
            // where that cancellation lands. A fetch that returns null hides the saying until a
            // later minute succeeds.
            while (true) {
                delay(60_000)
                _saying.value = fetchSaying()
            }
        }

        // 同步「边听边存」设置给播放器。
        MusicPlayer.setCacheEnabled(prefs.getBoolean(KEY_LISTEN_CACHE, true))

        // -------- 正在播放封面取色 → 动态种子色（全局换肤）--------
        // 封面（或开关）一变就重新取色；开关关闭 / 无封面 / 取色异常都回落 null。
        // collectLatest 保证快速切歌时只保留最新一次取色。
        viewModelScope.launch {
            // Keyed on the pair (song id, artwork), so position ticks in MusicPlayer.state cause
            // no work, while a new song with the same artwork URL still extracts again. combine
            // re-emits when the switch flips. collectLatest cancels the block for an older value
            // when a newer one arrives.
            combine(
                MusicPlayer.state.map { it.song?.id to it.song?.artwork }.distinctUntilChanged(),
                _coverDynamicColor
            ) { (_, artwork), enabled -> artwork?.takeIf { enabled } }
                .collectLatest { artwork ->
                    _coverSeed.value = artwork?.let {
                        // An exception thrown by extraction, a missing artwork, or the switch
                        // being off each leave the seed null, which the theme treats as "use
                        // system colours".
                        runCatching { CoverColorExtractor.extract(appContext, it) }.getOrNull()
                    }
                }
        }
    }

    // ==================== 账号 ====================

    /** 登录：成功后保存凭据、上报登录并同步云端数据。 */
    suspend fun login(username: String, password: String): Boolean {
        // A null result or an empty token counts as failure and leaves UserStore and _user
        // untouched. On success, the token and names are written to UserStore before the login
        // report and the sync run. A missing user object falls back to the typed username and an
        // empty nickname.
        val result = ServerRepository.login(username, password) ?: return false
        if (result.token.isEmpty()) return false
        UserStore.token = result.token
        UserStore.username = result.user?.username ?: username
        UserStore.nickname = result.user?.nickname ?: ""
        _user.value = result.user
        ServerRepository.reportLogin()
        CloudSync.syncAfterLogin()
        return true
    }

    /** 注册：成功后保存凭据、上报登录并把本地数据推送到云端。 */
    suspend fun register(username: String, password: String, nickname: String): Boolean {
        // Same credential handling as login. The difference is the last step: the local data is
        // pushed up with pushAll instead of running the post-login sync.
        val result = ServerRepository.register(username, password, nickname) ?: return false
        if (result.token.isEmpty()) return false
        UserStore.token = result.token
        UserStore.username = result.user?.username ?: username
        UserStore.nickname = result.user?.nickname ?: ""
        _user.value = result.user
        ServerRepository.reportLogin()
        CloudSync.pushAll()
        return true
    }

    /** 登出：清空本地账号。 */
    fun logout() {
        // Only the account is cleared. Local favourites, playlists, history, downloads and current
        // playback are left as they are.
        UserStore.clear()
        _user.value = null
    }

    /** 上报一次播放。 */
    fun reportPlay(songId: String) {
        // Launched on MusicPlayer.scope rather than viewModelScope, so the report is not cancelled
        // when this view model is cleared. Nothing is returned to the caller.
        MusicPlayer.scope.launch { ServerRepository.reportPlay(songId) }
    }

    fun dismissNotice() {
        _noticeDialog.value = null
    }

    fun dismissUpdate() {
        _updateDialog.value = null
    }

    fun consumeServerTip() {
        _serverTip.value = null
    }

    /** 新建本地歌单并同步云端。 */
    fun createPlaylist(name: String) {
        // Each playlist mutation below changes the local store synchronously, so the UI flows
        // update at once. It then pushes the whole local dataset in the background, and the
        // outcome of that push is not reported here.
        PlaylistStore.createPlaylist(name)
        viewModelScope.launch { CloudSync.pushAll() }
    }

    /** 把一首歌加入本地歌单（去重）。已在歌单中返回 false。 */
    fun addSongToPlaylist(playlistId: String, song: Song?): Boolean {
        // The background push runs only when the store reports an actual change, so adding a
        // duplicate costs no network call.
        val added = PlaylistStore.addSong(playlistId, song)
        if (added) viewModelScope.launch { CloudSync.pushAll() }
        return added
    }

    /** 从本地歌单移除一首歌。 */
    fun removeSongFromPlaylist(playlistId: String, songId: String) {
        PlaylistStore.removeSong(playlistId, songId)
        viewModelScope.launch { CloudSync.pushAll() }
    }

    /** 删除本地歌单。 */
    fun deletePlaylist(playlistId: String) {
        PlaylistStore.deletePlaylist(playlistId)
        viewModelScope.launch { CloudSync.pushAll() }
    }

    /** 重命名本地歌单。 */
    fun renamePlaylist(playlistId: String, name: String) {
        PlaylistStore.renamePlaylist(playlistId, name)
        viewModelScope.launch { CloudSync.pushAll() }
    }

    // ---- 收藏歌单 ----

    /** 收藏 / 取消收藏歌单（存本地 + 同步后端）。 */
    fun toggleFavoritePlaylist(playlist: Playlist): Boolean {
        // The returned value is the store's new state for this playlist, true when it is now
        // favourited, so the caller can update its icon without reading the flow.
        val nowFav = FavoritePlaylistStore.toggle(playlist)
        viewModelScope.launch { CloudSync.pushAll() }
        return nowFav
    }

    /** 删除收藏歌单（存本地 + 同步后端）。 */
    fun removeFavoritePlaylist(playlistId: String) {
        FavoritePlaylistStore.remove(playlistId)
        viewModelScope.launch { CloudSync.pushAll() }
    }

    // ---- 历史记录 ----

    /** 播放历史中的歌曲（最近在前）并作为播放队列。 */
    fun playRecentSong(index: Int) {
        // The list read here becomes the queue through playlistOverride and stays the queue until
        // another play entry replaces it. Next and previous then move within this list, not within
        // whatever the recents flow holds later.
        val queue = RecentStore.recents.value
        if (index !in queue.indices) return
        playlistOverride = queue
        playSong(index)
    }

    /** 从给定列表播放某首（该列表作为播放队列）。 */
    fun playLocalSong(songs: List<Song>, index: Int) {
        if (index !in songs.indices) return
        playlistOverride = songs
        playSong(index)
    }

    /** 播放下载列表中的某首（用其作为播放队列，优先走本地音频）。 */
    fun playDownloadSong(index: Int) {
        val queue = DownloadsStore.downloads.value
        if (index !in queue.indices) return
        playlistOverride = queue
        playSong(index)
    }

    /** 移除一条下载记录。 */
    fun removeDownload(songId: String, quality: String? = null) {
        DownloadsStore.remove(songId, quality)
    }

    /** 清空历史记录。 */
    fun clearRecents() {
        RecentStore.clear()
    }

    // ---- 下载（整首下载到本地，用于离线播放）----

    /**
     * 下载当前正在播放歌曲的指定音质到本地，下载期间 [_downloading] 为 true。
     */
    fun startDownload(quality: Quality) {
        // The checks run in order: a playing song must exist, the remote switch must allow
        // downloads, this quality must not already be stored (looked up by quality.apiLevel), and
        // no download may be running. Each refusal except the last sets a tip.
        val song = MusicPlayer.state.value.song ?: return
        // 后台「下载功能」关闭时拒绝下载。
        if (_appConfig.value != null && !_appConfig.value!!.isDownloadEnabled) {
            _serverTip.value = "下载功能已由后台关闭"
            return
        }
        // 已下载过这个音质就不重复下载。
        if (DownloadsStore.isDownloaded(song.id, quality.apiLevel)) {
            _serverTip.value = "该音质已下载"
            return
        }
        if (_downloading.value) return
        // The flag is set synchronously before launching and reset in finally. A second tap is
        // rejected right away, and the flag clears even when startDownloadFlow throws or the scope
        // is cancelled.
        _downloading.value = true
        viewModelScope.launch {
            try {
                startDownloadFlow(song, quality)
            } finally {
                _downloading.value = false
            }
        }
    }

    /** 点击本地歌单中的某首播放：用该歌单全部歌曲作为播放队列。 */
    fun playPlaylistSong(playlist: UserPlaylist, index: Int) {
        val songs = playlist.songs
        // An empty playlist or an out-of-range index leaves the current queue and playback
        // unchanged.
        if (songs.isEmpty() || index !in songs.indices) return
        playlistOverride = songs
        currentIndex = index
        playSong(index)
    }

    // ---- 其它设置 ----
    // 主题模式：切换后立即生效，并持久化到 prefs。
    fun setThemeMode(mode: ThemeMode) {
        // Every setter in this section follows the same pattern: it returns early when the value
        // is unchanged, so no redundant prefs write or side effect happens. It updates the flow
        // first, so the UI reacts immediately, and then persists with apply().
        if (mode == _themeMode.value) return
        _themeMode.value = mode
        prefs.edit().putString("theme_mode", mode.name).apply()
    }

    // ---- 其它开关设置（持久化到 prefs，状态即时刷新）----
    fun setSystemDynamicColor(enabled: Boolean) {
        if (enabled == _systemDynamicColor.value) return
        _systemDynamicColor.value = enabled
        prefs.edit().putBoolean(KEY_SYSTEM_DYNAMIC_COLOR, enabled).apply()
    }

    /** 切换封面取色：开启即刻由 [coverSeed] 流自动叠加种子色；关闭立刻清空回落系统取色。 */
    fun setCoverDynamicColor(enabled: Boolean) {
        if (enabled == _coverDynamicColor.value) return
        _coverDynamicColor.value = enabled
        prefs.edit().putBoolean(KEY_COVER_DYNAMIC_COLOR, enabled).apply()
        // The collector in init also yields null once the switch is off. Clearing here makes the
        // change visible without waiting for that collector.
        if (!enabled) _coverSeed.value = null
    }

    fun setShowNotification(enabled: Boolean) {
        if (enabled == _showNotification.value) return
        _showNotification.value = enabled
        prefs.edit().putBoolean(KEY_SHOW_NOTIFICATION, enabled).apply()
        // 开启且正在播放时拉起前台播放服务以显示通知。
        if (enabled && MusicPlayer.state.value.isPlaying) {
            runCatching {
                ContextCompat.startForegroundService(
                    appContext, Intent(appContext, PlaybackService::class.java)
                )
            }
        }
    }

    fun setKaraokeLyrics(enabled: Boolean) {
        if (enabled == _karaokeLyrics.value) return
        _karaokeLyrics.value = enabled
        prefs.edit().putBoolean(KEY_KARAOKE_LYRICS, enabled).apply()
    }

    /**
     * 切换「预缓下一首」。状态即时刷新并持久化；开启时立即按当前下标预缓下一首，
     * 关闭后由 [prefetchNext] 在下次调用时静默跳过。
     */
    fun setPrefetchNext(enabled: Boolean) {
        if (enabled == _prefetchNext.value) return
        _prefetchNext.value = enabled
        prefs.edit().putBoolean(KEY_PREFETCH_NEXT, enabled).apply()
        // Enabling prefetches the song after the current index straight away, so the benefit does
        // not wait for the next track change. Disabling needs no action because prefetchNext reads
        // the flag first.
        if (enabled) {
            val idx = currentIndex
            if (idx in playlist.indices) prefetchNext(idx)
        }
    }

    fun setListenCache(enabled: Boolean) {
        if (enabled == _listenCache.value) return
        _listenCache.value = enabled
        prefs.edit().putBoolean(KEY_LISTEN_CACHE, enabled).apply()
        // Only the player setting is changed. Data already in MediaCache stays until
        // clearListenCache removes it.
        MusicPlayer.setCacheEnabled(enabled)
    }

    /** 手动清空播放缓存（设置页入口）。 */
    fun clearListenCache() {
        // After the cache is wiped, the player is told the current listen-cache setting again, so
        // its cache state matches the switch.
        MediaCache.clear(appContext)
        MusicPlayer.setCacheEnabled(_listenCache.value)
        _serverTip.value = "已清空播放缓存"
    }

    /** 当前播放缓存占用（MB），设置页展示。 */
    fun listenCacheSizeMb(): Long = MediaCache.sizeBytes(appContext) / (1024 * 1024)

    // ==================== 搜索 ====================

    /**
     * 搜索框输入变化：实时刷新关键字；归空时取消在途搜索并清空建议，否则触发防抖建议请求。
     * 只有提交搜索才真正请求结果，由 [search] / 建议点击入口调用，见 [submitSearch]。
     */
    fun onKeywordChange(value: String) {
        // The keyword is stored on every keystroke, but results are fetched only through
        // submitSearch. Typing itself only schedules suggestions.
        _uiState.update { it.copy(keyword = value) }
        if (value.isBlank()) {
            // 清空即取消在途搜索与建议，避免残留结果反弹
            searchSeq++
            searchJob?.cancel()
            // Results already shown remain in uiState.songs, and only the loading flag is reset.
            // The searchSeq bump above ensures that a response still in flight cannot overwrite
            // them.
            _uiState.update { it.copy(isLoading = false) }
            clearSuggest()
        } else {
            requestSuggestions(value)
        }
    }

    // ==================== 查询建议 ====================

    private fun requestSuggestions(value: String) {
        val term = value.trim()
        // `== false` blocks suggestions only when a config has loaded and disables search. A null
        // config lets them through.
        if (term.isEmpty() || _appConfig.value?.isSearchEnabled == false) {
            clearSuggest()
            return
        }
        suggestJob?.cancel()
        suggestJob = viewModelScope.launch {
            // Each keystroke cancels the previous job while it is still waiting. For example,
            // typing "abc" with 100 ms gaps launches three jobs, the first two are cancelled
            // during their 240 ms wait, and one request goes out for "abc".
            delay(SUGGEST_DEBOUNCE_MS)
            _suggest.update { it.copy(isLoading = true, expanded = true) }
            val sugs = try {
                neteaseRepository.suggest(term, SUGGEST_LIMIT)
            } catch (c: CancellationException) {
                // Cancellation is rethrown so a superseded job stops here instead of being treated
                // as an empty result and collapsing the dropdown.
                throw c
            } catch (_: Exception) {
                emptyList()
            }
            // 竞态校验：关键字已变化则丢弃本批建议。
            if (_uiState.value.keyword.trim() != term) return@launch
            // The whole suggestion state is replaced, with at most SUGGEST_LIMIT entries. An empty
            // result turns both the loading and expanded state off, so the dropdown closes instead
            // of showing an empty list.
            _suggest.value = SuggestUiState(sugs.take(SUGGEST_LIMIT), false, sugs.isNotEmpty())
        }
    }

    /** 点选一条建议：填入关键字并直接提交一次搜索。 */
    fun applySuggestion(suggestion: SongSuggestion) {
        // The suggestion's keyword is preferred. A blank keyword falls back to the song name, and
        // if both are blank nothing is searched, although the dropdown is still cleared.
        val term = (suggestion.keyword.ifBlank { suggestion.name }).trim()
        clearSuggest()
        if (term.isEmpty()) return
        _uiState.update { it.copy(keyword = term, error = null) }
        submitSearch(term, 1)
    }

    /** 收起建议下拉。 */
    fun dismissSuggest() {
        // Unlike clearSuggest, this keeps the fetched items and only collapses the list, so they
        // can be shown again without a new request.
        suggestJob?.cancel()
        _suggest.update { it.copy(expanded = false) }
    }

    private fun clearSuggest() {
        suggestJob?.cancel()
        _suggest.value = SuggestUiState()
    }

    /** 用当前关键字提交搜索。 */
    fun search() {
        clearSuggest()
        val term = _uiState.value.keyword.trim()
        if (term.isEmpty()) {
            _serverTip.value = "请先输入歌曲名或歌手名"
            return
        }
        submitSearch(term, 1)
    }

    // ---- 分页导航 ----

    fun prevPage() {
        val s = _uiState.value
        if (s.page > 1) submitSearch(s.keyword.trim(), s.page - 1)
    }

    fun nextPage() {
        val s = _uiState.value
        // A next page is requested only while the last page was not marked as the end and no load
        // is running. prevPage stops at page 1.
        if (!s.isEnd && !s.isLoading) submitSearch(s.keyword.trim(), s.page + 1)
    }

    // ==================== 搜索请求 ====================

    /**
     * 提交搜索：命中缓存直接展示，未命中则走网络（带取消 / 竞态校验）。
     */
    private fun submitSearch(keyword: String, page: Int) {
        if (keyword.isEmpty()) return
        // The counter is bumped even on a cache hit. A network request still completing for an
        // older page then fails its seq check and cannot replace the cached page shown below.
        val seq = ++searchSeq
        val cached = repository.cachedSearch(keyword, page)
        if (cached != null) {
            searchJob?.cancel()
            _uiState.update {
                // An empty page counts as the end, as in loadPageInternal, so nextPage will not
                // keep requesting beyond the last results.
                it.copy(
                    songs = cached.songs,
                    page = page,
                    isEnd = cached.isEnd || cached.songs.isEmpty(),
                    isLoading = false,
                    hasSearched = true,
                    error = null,
                )
            }
            return
        }
        searchJob?.cancel()
        searchJob = viewModelScope.launch { loadPageInternal(keyword, page, seq) }
    }

    private suspend fun loadPageInternal(keyword: String, page: Int, seq: Long) {
        // error is cleared before the call, but the songs list is kept. On failure the user still
        // sees the previous page, with an error set.
        _uiState.update { it.copy(isLoading = true, error = null) }
        try {
            val result = repository.search(keyword, page)
            if (seq != searchSeq) return
            _uiState.update {
                it.copy(
                    songs = result.songs,
                    page = page,
                    isEnd = result.isEnd || result.songs.isEmpty(),
                    isLoading = false,
                    hasSearched = true,
                    error = null,
                )
            }
        } catch (c: CancellationException) {
            // Cancellation must propagate. Treating it as an ordinary failure would show an error
            // for a search the user has already replaced.
            throw c
        } catch (e: Exception) {
            if (seq != searchSeq) return
            _uiState.update {
                it.copy(isLoading = false, hasSearched = true, error = e.message ?: "加载失败")
            }
        }
    }

    // ==================== 发现页三个加载统一并发拉取 ====================

    /**
     * 加载发现页的推荐 / 排行榜预览 / 热门歌单，用 [async] 并发请求，三块一起就绪。
     *
     * 已加载过则默认不重复拉取；下拉刷新走 `force = true` 重新拉取。任一接口失败不会
     * 拖累另外两块，推荐与热门都没拿到数据时给出整页错误提示。
     */
    fun loadDiscover(force: Boolean = false) {
        val cur = _discover.value
        // Skips only when all three parts are present, unless forced. A missing chart or an empty
        // list reloads all three.
        if (!force && cur.recommend.isNotEmpty() && cur.hot.isNotEmpty() && cur.chart != null) return
        if (cur.isLoading) return
        viewModelScope.launch {
            _discover.update { it.copy(isLoading = true, error = null) }
            // Each request is wrapped in runCatching inside its own async. A failure stays inside
            // that Result instead of cancelling the launching coroutine and the other two
            // requests.
            val recommendDeferred = async { runCatching { neteaseRepository.recommend() } }
            val hotDeferred = async { runCatching { neteaseRepository.hot() } }
            val chartDeferred = async { runCatching { neteaseRepository.musicChart() } }
            val recommendResult = recommendDeferred.await()
            val hotResult = hotDeferred.await()
            val recommend = recommendResult.getOrElse { emptyList() }
            val hot = hotResult.getOrElse { emptyList() }
            val chartResult = chartDeferred.await()
            val chart = chartResult.getOrNull()
            // Error selection example: recommend throws while hot succeeds, so "推荐歌单加载失败" is shown
            // next to the hot list. Both succeed but are empty, so the generic network message
            // appears. A failed chart alone never produces an error message; the chart simply
            // stays null.
            val error = listOfNotNull(
                if (recommendResult.isFailure && recommend.isEmpty()) "推荐歌单加载失败" else null,
                if (hotResult.isFailure && hot.isEmpty()) "热门歌单加载失败" else null,
            ).firstOrNull()
                ?: if (recommend.isEmpty() && hot.isEmpty()) "加载失败，请检查网络" else null
            _discover.update {
                it.copy(
                    recommend = recommend,
                    chart = chart,
                    hot = hot,
                    isLoading = false,
                    error = error,
                )
            }
        }
    }

    /** 打开排行榜的全量歌单，复用歌单详情页；榜单已预加载则直接使用。 */
    fun loadMusicChartDetail() {
        // A chart fetched here is also written back into the discover state, so the discover page
        // and later calls reuse it.
        viewModelScope.launch {
            val chart = _discover.value.chart
                ?: runCatching { neteaseRepository.musicChart() }.getOrNull()
                    ?.also { c -> _discover.update { it.copy(chart = c) } }
            if (chart == null) {
                _playlistDetail.value = PlaylistDetailUiState(error = "热歌榜加载失败")
                return@launch
            }
            _playlistDetail.value = PlaylistDetailUiState(
                playlist = Playlist(CHART_PLAYLIST_ID, chart.name, chart.coverUrl, 0L, chart.songs.size),
                songs = chart.songs,
                isLoading = false,
            )
            // Passing an empty map makes every chart song mapped to a playable Song before artwork
            // backfill starts. playNeteaseSong can therefore play while covers are still loading.
            mapRemainingSongs(chart.songs, emptyMap())
            backfillArtwork(chart.songs)
        }
    }

    // ==================== 歌单详情 ====================

    fun loadPlaylistDetail(playlist: Playlist) {
        // The state is replaced synchronously with the tapped playlist, so the header shows while
        // the detail loads. Songs and mapped entries from any earlier playlist are cleared by this
        // reset.
        _playlistDetail.value = PlaylistDetailUiState(playlist = playlist, isLoading = true)
        viewModelScope.launch {
            runCatching { neteaseRepository.detail(playlist.id) }
                .onSuccess { (pl, songs) ->
                    _playlistDetail.update {
                        it.copy(
                            playlist = pl,
                            songs = songs,
                            isLoading = false,
                            error = null,
                        )
                    }
                    mapRemainingSongs(songs, emptyMap())
                    // Runs after the mapped list is published and suspends inside this coroutine
                    // until every artwork lookup has finished.
                    backfillArtwork(songs)
                }
                .onFailure { e ->
                    _playlistDetail.update {
                        it.copy(isLoading = false, error = e.message ?: "加载失败")
                    }
                }
        }
    }

    /** 把尚未映射的网易云歌曲转换为可播放的 [Song]，已有映射的跳过。 */
    private fun mapRemainingSongs(songs: List<NeteaseSong>, existing: Map<String, Song>) {
        // Entries already in existing are kept as given. Only ids missing from it are converted,
        // and the result fully replaces the mapped field of the detail state.
        val mapped = existing.toMutableMap()
        for (song in songs) {
            if (song.id !in mapped) {
                mapped[song.id] = song.toSong()
            }
        }
        _playlistDetail.update { it.copy(mapped = mapped.toMap()) }
    }

    private fun NeteaseSong.toSong(): Song = Song(id, title, artist, album, artwork, id)

    /** 无封面的歌曲（最多 12 首）并发补全封面 URL。 */
    private suspend fun backfillArtwork(songs: List<NeteaseSong>) {
        // At most 12 songs without covers are looked up per call; the rest keep no cover. Each
        // lookup is a search through the main repository, via fallbackArtwork.
        val missing = songs.filter { it.artwork.isNullOrBlank() }.take(12)
        if (missing.isEmpty()) return
        val artworkMap = mutableMapOf<String, String>()
        // coroutineScope waits for all launched lookups. The children inherit viewModelScope's
        // main dispatcher, so their writes to artworkMap happen on one thread. A failed or blank
        // lookup simply adds nothing.
        coroutineScope {
            for (s in missing) {
                launch {
                    runCatching { fallbackArtwork(s.toSong()) }.getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?.let { artworkMap[s.id] = it }
                }
            }
        }
        if (artworkMap.isEmpty()) return
        // Matches by id against the current state rather than the list passed in. Songs not in the
        // map, including those from a detail opened meanwhile, are left unchanged. The update
        // touches both the display list and the mapped songs so the queue picks up the covers too.
        _playlistDetail.update { state ->
            val updatedSongs = state.songs.map { s ->
                artworkMap[s.id]?.let { s.copy(artwork = it) } ?: s
            }
            val updatedMapped = state.mapped.mapValues { (id, song) ->
                artworkMap[id]?.let { song.copy(artwork = it) } ?: song
            }
            state.copy(songs = updatedSongs, mapped = updatedMapped)
        }
    }

    /** 播放歌单中某首（在歌单内全部歌曲中找到它在播放队列里的位置并播放）。 */
    fun playNeteaseSong(index: Int) {
        val state = _playlistDetail.value
        val song = state.songs.getOrNull(index) ?: return
        // 在全部歌单歌曲中找到它在 mapped 中的队列位置
        val queue = state.songs.mapNotNull { state.mapped[it.id] }
        val mappedIdx = queue.indexOfFirst { it.id == song.id }
        if (mappedIdx < 0) {
            _playlistDetail.update { it.copy(error = "这首歌暂时无法播放") }
            return
        }
        playlistOverride = queue
        playSong(mappedIdx)
    }

    // ==================== 播放入口 ====================

    /** 播放搜索结果中某首（搜索结果作为播放队列）。 */
    fun playSearchSong(index: Int) {
        // With the override cleared, the queue is read live from uiState.songs. Loading another
        // search page replaces the queue, and currentIndex then points into the new page.
        playlistOverride = null
        playSong(index)
    }

    /** 从「我的喜欢」列表播放：把整个喜欢列表设为播放队列并从该首开始。 */
    fun playFavoriteSong(index: Int) {
        val queue = FavoriteStore.songs.value
        if (index !in queue.indices) return
        playlistOverride = queue
        playSong(index)
    }

    // ==================== 播放控制 ====================

    /** 播放当前队列中的某首，解析成功后拉取歌词。 */
    fun playSong(index: Int, startPositionMs: Long = 0L) {
        val queue = playlist
        // The queue is read once, so the bounds check and the song lookup below use the same list.
        if (index !in queue.indices) return
        // 后台「播放功能」关闭时拒绝一切播放入口。
        if (_appConfig.value != null && !_appConfig.value!!.isPlayEnabled) {
            _serverTip.value = "播放功能已由后台关闭"
            return
        }
        // currentIndex is set before the local-file branch, so next and previous work from a local
        // song as well.
        currentIndex = index
        val song = queue[index]
        RecentStore.record(song)
        // 本地已下载歌曲：直接用本地音频 URI 播放（无需联网）。
        song.localUri?.let { localUri ->
            MusicPlayer.play(song, localUri, startPositionMs)
            return
        }
        reportPlay(song.id)
        // 立刻把条目切到新歌（封面 + 名称），音源到位后再开始播放。
        MusicPlayer.showPending(song)
        val seq = ++playRequestSeq
        MusicPlayer.scope.launch { playResolved(index, startPositionMs, seq) }
    }

    /** 解析播放直链并播放；切歌 / 切音质经 [seq] 竞态校验，慢请求返回时不复活旧歌。 */
    internal suspend fun playResolved(index: Int, startPositionMs: Long, seq: Long) {
        if (seq != playRequestSeq) return
        // The queue is read again, since it may have changed while this coroutine was scheduled.
        // index is interpreted against the queue as it is now.
        if (index !in playlist.indices) return
        val song = playlist[index]
        // 已下载歌曲：走本地音频直接播放，不走网络解析。
        song.localUri?.let { localUri ->
            if (seq == playRequestSeq) MusicPlayer.play(song, localUri, startPositionMs)
            return
        }
        val neteaseId = song.neteaseId
        // Songs without a neteaseId are resolved by the main repository. Others go through the
        // resolver at the quality current at this moment, not the quality when playback was
        // requested.
        val streamUrl = if (neteaseId == null) {
            repository.resolvePlayUrl(song.id, _quality.value)
        } else {
            neteasePlayResolver.resolve(neteaseId, _quality.value)?.url
        }
        // 等待音源解析期间可能已切歌 / 切音质，丢弃陈旧结果。
        if (seq != playRequestSeq) return
        if (streamUrl == null) {
            // 音源拿不到：把播放器条目恢复为当前媒体对应的歌曲并提示。
            val curId = MusicPlayer.currentMediaId()
            // The player entry is restored to the song whose media is actually loaded. If that id
            // is not in the current queue, the pending entry stays.
            playlist.firstOrNull { it.id == curId }?.let { MusicPlayer.showPending(it) }
            _serverTip.value = "音频直链解析失败，请稍后重试或切换音质"
            return
        }
        // 边听边存：用稳定的 歌曲id:音质 作缓存键（关闭则不落盘）。
        val cacheKey = if (_listenCache.value) MediaCache.cacheKey(song.id, _quality.value.name) else null
        MusicPlayer.play(song, streamUrl, startPositionMs, cacheKey)
        // Lyrics and prefetch start only after a network link was resolved and handed to the
        // player. A failed resolve skips both.
        loadLyrics(song)
        prefetchNext(index)
    }

    /**
     * 预缓下一首歌曲：开关开启且为非计量网络时解析其音源链接；
     * 边听边存开启时再把音频预下载进缓存。本地已下载歌曲无需预缓。
     */
    private fun prefetchNext(index: Int) {
        if (!_prefetchNext.value) return
        // The network type is checked before any work and again after resolving, so nothing is
        // fetched when the connection becomes metered in between.
        if (!NetworkUtils.isUnmetered(appContext)) return
        val queue = playlist
        if (queue.size <= 1) return
        when (_playMode.value) {
            // 随机模式下一首不可预测，单曲循环无需预缓。
            PlayMode.SHUFFLE, PlayMode.REPEAT_ONE -> Unit
            PlayMode.SEQUENCE, PlayMode.REPEAT_ALL -> {
                // The song after the last one is the first. For example, with 5 songs at index 4,
                // song 0 is prefetched, even in SEQUENCE, where auto-advance would stop instead.
                val next = queue[if (index >= queue.lastIndex) 0 else index + 1]
                if (next.localUri != null) return // 本地文件无需预缓
                val quality = _quality.value
                MusicPlayer.scope.launch {
                    val link = runCatching {
                        val neteaseId = next.neteaseId
                        if (neteaseId != null) {
                            neteasePlayResolver.resolve(neteaseId, quality)?.url
                        } else {
                            repository.resolvePlayUrl(next.id, quality)
                        }
                    }.getOrNull() ?: return@launch
                    // 再次确认开关未被关闭、网络仍为非计量（异步解析期间可能变化）。
                    if (!_prefetchNext.value || !NetworkUtils.isUnmetered(appContext)) return@launch
                    // With the listen cache off, the resolved link is not used further by this
                    // method, and no audio is downloaded.
                    if (_listenCache.value) {
                        val key = MediaCache.cacheKey(next.id, quality.name)
                        AudioPrefetcher.prefetch(appContext, link, key)
                    }
                }
            }
        }
    }

    fun togglePlayPause() = MusicPlayer.togglePlayPause()

    /**
     * 按 [PlayMode] 的声明顺序切换到下一种播放模式，并写入 prefs 持久化。
     */
    fun cyclePlayMode() {
        val all = PlayMode.entries
        // Advances to the next declared entry and wraps after the last of the four modes.
        val next = all[(playMode.value.ordinal + 1) % all.size]
        setPlayMode(next)
    }

    fun setPlayMode(mode: PlayMode) {
        // Changing mode does not re-run prefetchNext. The new mode takes effect for the next track
        // change.
        if (mode == _playMode.value) return
        _playMode.value = mode
        prefs.edit().putString(KEY_PLAY_MODE, mode.name).apply()
    }

    /**
     * 播放下一首。[auto] 为 true 表示播放完成自动触发：顺序播放到末尾即停止，单曲循环重播当前。
     * 手动切换时顺序 / 列表循环 / 单曲循环均后移、到头归零；随机模式避开当前随机选取。
     */
    fun playNext(auto: Boolean = false) {
        val queue = playlist
        if (queue.isEmpty()) return
        // Nothing happens when currentIndex is not a valid position in the current queue, for
        // example before anything was played from it.
        val current = currentIndex.takeIf { it in queue.indices } ?: return
        // With 3 songs at index 2: REPEAT_ONE replays 2 when auto and goes to 0 when manual;
        // SEQUENCE stops when auto and goes to 0 when manual; REPEAT_ALL goes to 0; SHUFFLE picks
        // 0 or 1 at random.
        val next = when (playMode.value) {
            PlayMode.REPEAT_ONE -> if (auto) current else (current + 1).takeIf { it <= queue.lastIndex } ?: 0
            PlayMode.SEQUENCE -> if (current >= queue.lastIndex) { if (auto) return else 0 } else current + 1
            PlayMode.REPEAT_ALL -> (current + 1).takeIf { it <= queue.lastIndex } ?: 0
            PlayMode.SHUFFLE -> if (queue.size <= 1) 0 else (queue.indices - current).random()
        }
        playSong(next)
    }

    /** 播放上一首：到头时绕回末尾。 */
    fun playPrev() {
        val queue = playlist
        if (queue.isEmpty()) return
        val current = currentIndex
        if (current !in queue.indices) return
        // Play mode is ignored here. From index 0 this wraps to the last song in every mode.
        playSong(if (current <= 0) queue.lastIndex else current - 1)
    }

    fun seekTo(positionMs: Long) = MusicPlayer.seekTo(positionMs)

    fun setQuality(quality: Quality) {
        if (quality == _quality.value) return
        _quality.value = quality
        // The chosen quality is persisted here, unlike the automatic fallback in the error
        // handler.
        prefs.edit().putString(KEY_QUALITY, quality.name).apply()
        // 切换音质后，按新音质重新拉取直链并从当前进度继续播放。
        val idx = currentIndex
        if (idx in playlist.indices) {
            // The replay goes through playSong, so the song is recorded in history again, reported
            // again, and resumed at the current position under a new playRequestSeq.
            playSong(idx, startPositionMs = MusicPlayer.state.value.positionMs)
        }
    }

    /** 某首歌曲是否是当前正在播放的歌曲（按 id 比较）。 */
    fun isCurrent(song: Song): Boolean =
        MusicPlayer.state.value.song?.id == song.id

    /** 当前正在播放的队列（供抽屉列表展示）。 */
    fun currentQueue(): List<Song> = playlist

    /** 是否已喜欢（供 UI 判断爱心填充态）。 */
    fun isFavorite(songId: String?): Boolean = FavoriteStore.isFavorite(songId)

    /** 喜欢 / 取消喜欢当前播放的歌曲。 */
    fun toggleFavorite() {
        // The local store changes first, then the whole local dataset is pushed in the background.
        FavoriteStore.toggle(MusicPlayer.state.value.song)
        viewModelScope.launch { CloudSync.pushAll() }
    }

    /** 取消喜欢某首（用于「我的喜欢」列表）。 */
    fun removeFavorite(song: Song) {
        FavoriteStore.toggle(song)
        viewModelScope.launch { CloudSync.pushAll() }
    }

    /**
     * 拉取每日一言：优先外部接口，失败再回退后台自定义句子。
     */
    private suspend fun fetchSaying(): Saying? {
        // An external saying is preferred. The server's own saying is tried only when the external
        // call returns null, and null from both hides the saying.
        val external = ServerRepository.sayingFromApi(ServerConfig.BUILTIN_SAYING_API)
        if (external != null) return external
        // 回退：后台管理的自定义句子。
        return ServerRepository.latestSaying()
    }

    /** 解析版本片段 "1.2.3" → [1,2,3]，忽略非数字后缀（如 -debug）。 */
    private fun versionParts(v: String): List<Int> {
        // Trace: "v1.10.2-debug" becomes "1.10.2-debug", then the pieces 1, 10, 2 and "debug". The
        // last piece has no leading digits and is dropped, giving [1, 10, 2]. A piece such as
        // "3rc" keeps its leading 3.
        return v.trim().removePrefix("v").removePrefix("V")
            .split('.', '-', '_', ' ')
            .mapNotNull { it.takeWhile(Char::isDigit).toIntOrNull() }
    }

    /** 远程版本是否高于当前版本（逐段数字比较）。 */
    private fun isNewerVersion(remote: String, current: String): Boolean {
        val r = versionParts(remote)
        val c = versionParts(current)
        if (r.isEmpty()) return false
        // Missing segments count as 0. For example, 1.10 against 1.9.5 compares 1=1 and then 10>9,
        // so the result is true. 1.2 against 1.2.0 is equal throughout, so the result is false.
        val n = maxOf(r.size, c.size)
        for (i in 0 until n) {
            val ri = r.getOrElse(i) { 0 }
            val ci = c.getOrElse(i) { 0 }
            if (ri != ci) return ri > ci
        }
        return false
    }

    /** 当前应用版本号（versionName）。 */
    private fun currentVersionName(): String = runCatching {
        // Any exception yields an empty string. An empty current version parses to no segments, so
        // any remote version with a positive segment counts as newer.
        val pkg = appContext.packageName
        @Suppress("DEPRECATION")
        appContext.packageManager.getPackageInfo(pkg, 0).versionName
    }.getOrElse { "" }

    fun requestOpenPlayer(openLyrics: Boolean) {
        _navCommand.value = PlayerNavCommand(openLyrics)
    }

    fun consumeNavCommand() {
        _navCommand.value = null
    }

    // ==================== 评论 ====================

    fun loadComments(song: Song?) {
        if (song == null) return
        viewModelScope.launch {
            // 重置并进入加载态
            val sort = _comments.value.sort
            // The chosen sort survives the reset. Everything else, including the previous song's
            // comments, is cleared before the id is resolved.
            _comments.value = CommentsUiState(sort = sort, isLoading = true)
            commentPool.clear()
            commentSongId = null
            commentOffset = 0
            commentHasMore = false
            commentTotal = 0L
            runCatching {
                // Songs without a neteaseId are looked up by an "artist title" search. No match
                // throws, which ends up in onFailure with that message.
                val resolvedId = song.neteaseId
                    ?: neteaseRepository.searchSongId("${song.artist} ${song.title}".trim())
                    ?: throw IllegalStateException("未找到对应歌曲")
                commentSongId = resolvedId
                // 并发拉取第一页、热评和最新评论，减少等待时间。
                coroutineScope {
                    val firstDeferred = async { neteaseRepository.comments(resolvedId, COMMENT_PAGE_SIZE, 0) }
                    val hotDeferred = async { neteaseRepository.hotComments(resolvedId) }
                    val latestDeferred = async { neteaseRepository.latestComments(resolvedId) }
                    Triple(firstDeferred.await(), hotDeferred.await(), latestDeferred.await())
                }
            }.onSuccess { (first, hot, latest) ->
                // 热评不计入 offset，保证下一页不重复。
                addToCommentPool(hot)
                addToCommentPool(first.comments)
                addToCommentPool(latest?.comments.orEmpty())
                // Example: a first page of 50 and 20 latest comments give offset 70 for the next
                // request.
                commentOffset = first.comments.size + (latest?.comments?.size ?: 0)
                // The latest list's flag is preferred when it exists; otherwise the flag comes
                // from the first page.
                commentHasMore = latest?.hasMore ?: first.hasMore
                commentTotal = first.total
                _comments.value = CommentsUiState(
                    comments = sortedComments(sort),
                    sort = sort,
                    hasMore = commentHasMore,
                    total = commentTotal,
                )
            }.onFailure { e ->
                _comments.value = CommentsUiState(
                    sort = sort,
                    error = e.message ?: "评论加载失败",
                )
            }
        }
    }

    /** 切换评论排序（热门 / 最新），按已累积的全部评论重新排列。 */
    fun setCommentSort(sort: CommentSort) {
        // Only the accumulated pool is re-sorted. No request is made.
        if (_comments.value.sort == sort) return
        _comments.update { it.copy(sort = sort, comments = sortedComments(sort)) }
    }

    /** 继续加载下一页评论（追加到评论池并重新排序）。 */
    fun loadMoreComments() {
        val sid = commentSongId ?: return
        val cur = _comments.value
        // The request is refused while the first load or another page is loading, or once the
        // server has reported no more comments.
        if (cur.isLoading || cur.isLoadingMore || !commentHasMore) return
        viewModelScope.launch {
            _comments.value = cur.copy(isLoadingMore = true)
            runCatching { neteaseRepository.comments(sid, COMMENT_PAGE_SIZE, commentOffset) }
                .onSuccess { page ->
                    addToCommentPool(page.comments)
                    // The offset advances by the page size, not by the number of comments
                    // returned. For example, 70 becomes 120.
                    commentOffset += COMMENT_PAGE_SIZE
                    commentHasMore = page.hasMore
                    // A page reporting a total of 0 keeps the earlier total instead of zeroing the
                    // counter.
                    if (page.total > 0) commentTotal = page.total
                    _comments.update {
                        it.copy(
                            isLoadingMore = false,
                            hasMore = commentHasMore,
                            total = commentTotal,
                            comments = sortedComments(it.sort),
                        )
                    }
                }
                .onFailure { _comments.update { it.copy(isLoadingMore = false) } }
        }
    }

    /** 评论去重后加入评论池。 */
    private fun addToCommentPool(comments: List<NeteaseComment>) {
        if (comments.isEmpty()) return
        // The key set is rebuilt from the whole pool on every call. Duplicates within the incoming
        // list are also skipped, because add returns false for an existing key.
        val existing = commentPool.mapTo(HashSet()) { it.commentKey() }
        comments.forEach { if (existing.add(it.commentKey())) commentPool.add(it) }
    }

    /**
     * An id of 0 is treated as absent. Such comments are told apart by nickname, time and content
     * together.
     */
    private fun NeteaseComment.commentKey(): String =
        if (id != 0L) "id:$id" else "$nickname|$time|$content"

    private fun sortedComments(sort: CommentSort): List<NeteaseComment> {
        return when (sort) {
            // Ties in likes fall back to newer first. Both branches return new lists and leave the
            // pool's insertion order unchanged.
            CommentSort.HOT -> commentPool.sortedWith(
                compareByDescending<NeteaseComment> { it.likedCount }.thenByDescending { it.time }
            )
            CommentSort.NEW -> commentPool.sortedByDescending { it.time }
        }
    }

    fun clearComments() {
        commentPool.clear()
        commentSongId = null
        commentOffset = 0
        commentHasMore = false
        commentTotal = 0L
        // Keeps the user's sort choice, as loadComments does.
        _comments.value = CommentsUiState(sort = _comments.value.sort)
    }

    // ==================== 歌词获取 ====================

    /** 拉取指定歌曲的歌词（网易云 / 酷我）。 */
    private fun loadLyrics(song: Song) {
        MusicPlayer.scope.launch {
            // The old lyrics are cleared right away, so the previous song's lines are not shown
            // against the new track while fetching.
            _lyrics.value = emptyList()
            var artwork: String? = null
            val neteaseId = song.neteaseId
            val rawLyrics = if (neteaseId == null) {
                // 酷我主源：详情接口同时返回歌词与封面。
                val detail = runCatching { repository.songDetail(song.id) }.getOrNull()
                artwork = detail?.artwork
                detail?.lyrics.orEmpty().ifEmpty {
                    // 酷我无歌词时兜底：按歌名+歌手在网易云搜索歌词。
                    runCatching { neteaseRepository.lyricByKeyword(song.title, song.artist) }.getOrNull().orEmpty()
                }
            } else {
                // 网易云没有歌词时，尝试从酷我按歌名+歌手搜索匹配歌词兜底。
                val lyrics = runCatching { neteaseRepository.lyric(neteaseId) }.getOrNull().orEmpty()
                if (lyrics.isEmpty()) runCatching { kuwoLyricsByKeyword(song.title, song.artist) }.getOrNull().orEmpty()
                else lyrics
            }
            // 切歌竞态：当前播放已换成别的歌时丢弃，避免旧歌词覆盖新歌。
            val currentId = MusicPlayer.state.value.song?.id
            // If the player has moved to another song, the result is discarded. A null current
            // song still accepts the result.
            if (currentId != null && currentId != song.id) return@launch
            _lyrics.value = LyricTiming.expand(rawLyrics)
            // 用详情接口给当前播放补上封面；仍无封面时再兜底搜索。
            if (!artwork.isNullOrBlank() && artwork != song.artwork) {
                MusicPlayer.updateArtwork(song, artwork)
            } else if (song.artwork.isNullOrBlank()) {
                runCatching { fallbackArtwork(song) }.getOrNull()?.takeIf { it.isNotBlank() }?.let { fb ->
                    MusicPlayer.updateArtwork(song, fb)
                }
            }
        }
    }

    /**
     * 酷我搜索匹配歌词兜底：按歌名 + 歌手关键词搜索，按匹配度排序后取前 5 条逐个拉取详情，
     * 返回第一份非空歌词；都无歌词则返回空列表。
     */
    private suspend fun kuwoLyricsByKeyword(title: String, artist: String): List<LyricLine> {
        // Only the first artist before '/' is used. For example, title "Song" with artist "A/B"
        // gives the keyword "Song A". Blank parts are dropped.
        val keyword = listOf(title, artist.substringBefore('/')).filter { it.isNotBlank() }.joinToString(" ")
        if (keyword.isBlank()) return emptyList()
        val page = runCatching { repository.search(keyword, 1) }.getOrNull() ?: return emptyList()
        val normalizedTitle = normalizeText(title)
        // Score: exact normalised title +2, exact normalised artist +1, so 3 is best. The sort is
        // stable, so ties keep the search order. Details are then fetched one at a time, stopping
        // at the first non-empty lyrics.
        val candidates = page.songs
            .sortedByDescending { candidate ->
                (if (normalizeText(candidate.title) == normalizedTitle) 2 else 0) +
                    (if (normalizeText(candidate.artist) == normalizeText(artist)) 1 else 0)
            }
            .take(5)
        for (song in candidates) {
            val detail = runCatching { repository.songDetail(song.id) }.getOrNull()
            val lyrics = detail?.lyrics.orEmpty()
            if (lyrics.isNotEmpty()) return lyrics
        }
        return emptyList()
    }

    /** 归一化文本：去空格 / 常见分隔符 + 转小写，便于比较。 */
    internal fun normalizeText(s: String): String =
        s.lowercase().replace(Regex("[\\s\\-_/·()（）\\[\\]【】'\"!.?，,。、]"), "")

    /**
     * 根据歌名+歌手在酷我兜底搜索封面：优先歌名完全一致且有封面的一条，
     * 其次任意一条有封面的；找不到任何封面返回 null。
     */
    private suspend fun fallbackArtwork(song: Song): String? {
        // Titles are compared exactly, with case and punctuation mattering, unlike the normalised
        // match used for lyrics. A failed search returns null rather than throwing.
        val keyword = listOf(song.title, song.artist.substringBefore('/')).joinToString(" ")
        val page = runCatching { repository.search(keyword, 1) }.getOrNull() ?: return null
        val titleExact = page.songs.firstOrNull { it.title == song.title && !it.artwork.isNullOrBlank() }
        val anyArt = titleExact ?: page.songs.firstOrNull { !it.artwork.isNullOrBlank() }
        return anyArt?.artwork
    }

    companion object {
        const val KEY_SHOW_NOTIFICATION = "show_notification"
        private const val KEY_KARAOKE_LYRICS = "karaoke_lyrics"
        private const val KEY_PREFETCH_NEXT = "prefetch_next"
        private const val KEY_LISTEN_CACHE = "listen_cache"
        private const val KEY_SYSTEM_DYNAMIC_COLOR = "system_dynamic_color"
        private const val KEY_COVER_DYNAMIC_COLOR = "cover_dynamic_color"
        private const val KEY_PLAY_MODE = "play_mode"
        private const val KEY_QUALITY = "quality"
        /**
         * Counts notice popups across launches; it is read and incremented only in the startup
         * flow.
         */
        private const val KEY_NOTICE_SHOWN = "notice_shown_count"
        /**
         * Delay before a suggestion request is sent. Keystrokes within this window cancel the
         * pending request.
         */
        private const val SUGGEST_DEBOUNCE_MS = 240L
        private const val SUGGEST_LIMIT = 8

        /** 用于 ViewModel 手动注入的简单工厂。 */
        fun factory(context: Context): ViewModelProvider.Factory =
            viewModelFactory {
                // The view model receives the application context, so it never holds an Activity.
                // The repositories are the shared instances from NetworkModule.
                initializer {
                    MainViewModel(
                        repository = NetworkModule.repository,
                        neteaseRepository = NetworkModule.neteaseRepository,
                        neteasePlayResolver = NetworkModule.neteasePlayResolver,
                        appContext = context.applicationContext,
                    )
                }
            }
    }
}
