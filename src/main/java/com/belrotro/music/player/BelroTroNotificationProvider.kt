/*
 * Builds the playback notification from MusicPlayer.state and FavoriteStore, using custom small
 * and big RemoteViews whose buttons send intents built by PlaybackService. A coroutine started in
 * init watches the song, play state and liked flag and calls notifyChanged. notifyChanged rebuilds
 * the notification and hands it to the callback set through setOnUpdateNotification; without that
 * callback nothing is published. Covers are fetched asynchronously for the current song only, and
 * a finished download triggers another rebuild. release cancels the coroutines and drops the
 * session and callback.
 */
package com.belrotro.music.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaNotification
import androidx.media3.session.MediaSession
import com.belrotro.music.R
import com.belrotro.music.data.FavoriteStore
import com.google.common.collect.ImmutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 播放通知：自定义小/大视图（封面、标题、歌手、进度、上一首/播放/下一首/歌词/喜欢），
 * 随 MusicPlayer.state 与 FavoriteStore 重新发布。
 */
class BelroTroNotificationProvider(context: Context) : MediaNotification.Provider {

    private val context = context.applicationContext
    /**
     * The main dispatcher keeps the cover fields on one thread; SupervisorJob stops one failed
     * child from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    private var session: MediaSession? = null
    private var onUpdateNotification: ((Notification) -> Boolean)? = null

    // 封面缓存：只保留当前歌曲的一张
    private var coverUrl: String? = null
    /**
     * Null while the cover for coverUrl is loading, has failed or is absent; the views then show
     * the small app icon.
     */
    private var coverBitmap: Bitmap? = null

    init {
        // Notification channels exist only from Android 8.0; low importance means the channel
        // makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                this.context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = this@BelroTroNotificationProvider.context.getString(R.string.notification_channel_description) }
            this.context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        // 切歌、播放/暂停、收藏变化时重发通知
        scope.launch {
            // Position is left out of the triple, so playback progress alone does not republish;
            // the progress shown refreshes only on the changes that are watched.
            combine(MusicPlayer.state, FavoriteStore.favoriteIds) { s, ids -> Triple(s.song, s.isPlaying, s.song?.id in ids) }
                .distinctUntilChanged()
                .collect { notifyChanged() }
        }
    }

    fun attachSession(session: MediaSession) {
        this.session = session
    }

    fun setOnUpdateNotification(callback: (Notification) -> Boolean) {
        onUpdateNotification = callback
    }

    /**
     * Reads the show_notification switch, which is on by default.
     */
    fun isNotificationEnabled(): Boolean =
        context.getSharedPreferences("belrotro_settings", Context.MODE_PRIVATE)
            .getBoolean("show_notification", true)

    fun notifyChanged() {
        val callback = onUpdateNotification ?: return
        callback(buildMediaNotification().notification)
    }

    fun buildMediaNotification(): MediaNotification {
        val state = MusicPlayer.state.value
        val song = state.song
        val artwork = song?.artwork
        // A new artwork URL clears the old bitmap and starts a download, so this build shows the
        // placeholder and the finished download triggers a rebuild with the cover.
        if (artwork != coverUrl) loadCover(artwork)
        val liked = FavoriteStore.isFavorite(song?.id)
        val small = RemoteViews(context.packageName, R.layout.notification_player_small)
        val big = RemoteViews(context.packageName, R.layout.notification_player_big)
        bindViews(small, state, liked, big = false)
        bindViews(big, state, liked, big = true)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_music)
            .setContentTitle(song?.title ?: context.getString(R.string.app_name))
            .setContentText(song?.artist)
            .setCustomContentView(small)
            .setCustomBigContentView(big)
            .setContentIntent(PlaybackService.openPlayerIntent(context))
            .addAction(R.drawable.ic_stop, "停止", PlaybackService.mediaButtonIntent(context, PlaybackService.ACTION_STOP))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setOngoing(state.isPlaying)
        // session is null before attachSession, in which case a null token is passed.
        MediaStyleSupport.applyDecoratedMediaStyle(builder, session?.platformToken)
        return MediaNotification(NOTIFICATION_ID, builder.build())
    }

    private fun bindViews(views: RemoteViews, state: PlayerState, liked: Boolean, big: Boolean) {
        val song = state.song
        views.setTextViewText(R.id.np_title, song?.title ?: context.getString(R.string.app_name))
        views.setTextViewText(R.id.np_artist, song?.artist.orEmpty())
        val cover = coverBitmap
        if (cover != null) views.setImageViewBitmap(R.id.np_cover, cover)
        else views.setImageViewResource(R.id.np_cover, R.drawable.ic_stat_music)
        views.setImageViewResource(R.id.np_play, if (state.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        views.setContentDescription(R.id.np_play, context.getString(R.string.notification_play_pause))
        views.setOnClickPendingIntent(R.id.np_prev, PlaybackService.mediaButtonIntent(context, PlaybackService.ACTION_PREV))
        views.setOnClickPendingIntent(R.id.np_play, PlaybackService.mediaButtonIntent(context, PlaybackService.ACTION_TOGGLE_PLAY))
        views.setOnClickPendingIntent(R.id.np_next, PlaybackService.mediaButtonIntent(context, PlaybackService.ACTION_NEXT))
        views.setOnClickPendingIntent(R.id.np_cover, PlaybackService.openPlayerIntent(context))
        // The small view stops here; only the big view carries the progress, favorite and lyrics
        // controls.
        if (!big) return
        // Hidden when the duration is unknown (zero or less).
        views.setViewVisibility(R.id.np_progress_line, if (state.durationMs > 0) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.np_position, formatTime(state.positionMs))
        views.setTextViewText(R.id.np_duration, formatTime(state.durationMs))
        // Progress is scaled to 0..1000: 90,000 ms of 240,000 ms gives 375, and values past the
        // end are clamped.
        val progress = if (state.durationMs > 0) (state.positionMs * 1000 / state.durationMs).toInt().coerceIn(0, 1000) else 0
        views.setProgressBar(R.id.np_progress, 1000, progress, false)
        views.setImageViewResource(R.id.np_favorite, if (liked) R.drawable.ic_favorite else R.drawable.ic_favorite_border)
        views.setContentDescription(R.id.np_favorite, context.getString(R.string.notification_favorite))
        views.setOnClickPendingIntent(R.id.np_favorite, PlaybackService.mediaButtonIntent(context, PlaybackService.ACTION_TOGGLE_FAVORITE))
        views.setOnClickPendingIntent(R.id.np_lyrics, PlaybackService.lyricsPendingIntent(context))
    }

    /** 在 IO 线程下载封面，完成后回主线程重发通知。 */
    private fun loadCover(url: String?) {
        coverUrl = url
        coverBitmap = null
        // With a blank URL there is nothing to fetch, and the placeholder stays.
        if (url.isNullOrBlank()) return
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                runCatching {
                    // Any network or decode failure gives null, and the placeholder stays.
                    httpClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                        resp.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
                    }
                }.getOrNull()
            }?.let { Bitmap.createScaledBitmap(it, COVER_SIZE, COVER_SIZE, true) }
            // 期间已切歌则丢弃
            if (bitmap == null || url != coverUrl) return@launch
            coverBitmap = bitmap
            notifyChanged()
        }
    }

    private fun formatTime(ms: Long): String {
        val totalSec = ms.coerceAtLeast(0) / 1000
        // Minutes are not wrapped into hours: 125,000 ms shows 02:05 and 3,700,000 ms shows 61:40,
        // while negative values show 00:00.
        return "%02d:%02d".format(totalSec / 60, totalSec % 60)
    }

    /**
     * Media3 asks for the notification here. The custom layout, action factory and callback are
     * ignored, and later updates go through notifyChanged.
     */
    override fun createNotification(
        mediaSession: MediaSession,
        customLayout: ImmutableList<CommandButton>,
        actionFactory: MediaNotification.ActionFactory,
        onNotificationChangedCallback: MediaNotification.Provider.Callback,
    ): MediaNotification = buildMediaNotification()

    /**
     * Returning false reports that no custom command was handled here.
     */
    override fun handleCustomCommand(session: MediaSession, action: String, extras: Bundle): Boolean = false

    fun release() {
        // Cancelling the scope also stops the state watcher and any pending cover download.
        scope.cancel()
        session = null
        onUpdateNotification = null
    }

    companion object {
        const val CHANNEL_ID = "playback"
        /**
         * A fixed id, so each rebuild replaces the same notification.
         */
        const val NOTIFICATION_ID = 1001
        private const val COVER_SIZE = 256
        /**
         * A separate plain client for covers, created on first use.
         */
        private val httpClient by lazy { OkHttpClient() }
    }
}
