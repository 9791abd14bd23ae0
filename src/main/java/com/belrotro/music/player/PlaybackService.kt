/*
 * Wraps the shared MusicPlayer player in a MediaSession, hands notifications to a custom provider,
 * and runs as a foreground media-playback service only while the "show_notification" setting
 * allows it. Notification buttons send PendingIntents built by the companion object to
 * onStartCommand, which runs the action and then calls ensureForeground. The foregroundActive flag
 * is shared state: ensureForeground sets it, stopForegroundCompat clears it, and the provider's
 * update callback re-enters the foreground only while it is set. A preference listener and
 * onUpdateNotification both drop the foreground state when the setting is off.
 */
package com.belrotro.music.player

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.belrotro.music.MainActivity
import com.belrotro.music.R
import com.belrotro.music.data.FavoriteStore

class PlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null
    private var notificationProvider: BelroTroNotificationProvider? = null

    /**
     * Volatile so the provider's update callback sees the latest value written by ensureForeground
     * or stopForegroundCompat.
     */
    @Volatile
    private var foregroundActive = false

    /**
     * Reacts only to the "show_notification" key and only when it is turned off; turning it back
     * on does nothing here until the next start command calls ensureForeground.
     */
    private val notificationSettingListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "show_notification") {
            val enabled = notificationProvider?.isNotificationEnabled() ?: return@OnSharedPreferenceChangeListener
            if (!enabled) {
                stopForegroundCompat()
                stopSelf()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        MusicPlayer.init(this)
        FavoriteStore.init(this)
        // If no player exists, onCreate stops here, so the session and provider stay null, the
        // listener is never registered, and ensureForeground returns immediately.
        val player = MusicPlayer.player ?: return
        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(openPlayerIntent(this))
            .build()

        getSharedPreferences("belrotro_settings", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(notificationSettingListener)

        notificationProvider = BelroTroNotificationProvider(this).apply {
            attachSession(mediaSession!!)
            // Each provider update is reposted as the foreground notification, and
            // startForegroundCompat ignores it unless foregroundActive is set.
            setOnUpdateNotification { notification ->
                // 用已注册 Provider 的通知入座 foreground
                startForegroundCompat(notification)
                true
            }
        }
        setMediaNotificationProvider(notificationProvider!!)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            ACTION_TOGGLE_PLAY -> MusicPlayer.togglePlayPause()
            ACTION_NEXT -> MusicPlayer.onNextRequested?.invoke()
            ACTION_PREV -> MusicPlayer.onPrevRequested?.invoke()
            // Returns early so ensureForeground is skipped and the service is not promoted again
            // right after stopping.
            ACTION_STOP -> {
                // “停止”按钮把播放与通知都收起来
                MusicPlayer.pause()
                stopForegroundCompat()
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_TOGGLE_FAVORITE -> {
                // Toggles the current song, refreshes the notification so it shows the new
                // favorite state, then reports the new liked value to any listener.
                val liked = FavoriteStore.toggle(MusicPlayer.state.value.song)
                notificationProvider?.notifyChanged()
                MusicPlayer.onFavoriteChanged?.invoke(liked)
            }
        }
        // Every path except stop, including a null intent or an unknown action, ends by trying to
        // enter the foreground.
        ensureForeground()
        return START_NOT_STICKY
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    /**
     * Replaces the base behaviour: when notifications are disabled it only leaves the foreground,
     * otherwise it asks the provider to refresh.
     */
    override fun onUpdateNotification(session: MediaSession, startInForegroundRequired: Boolean) {
        val enabled = notificationProvider?.isNotificationEnabled() ?: true
        if (!enabled) {
            stopForegroundCompat()
            return
        }
        notificationProvider?.notifyChanged()
    }

    /**
     * 关闭后台通知：移出前台并从状态栏移除通知，MediaSession 仍保留。
     */
    private fun stopForegroundCompat() {
        // Cleared first so later provider updates cannot re-promote the service.
        foregroundActive = false
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        getSystemService(NotificationManager::class.java).cancel(BelroTroNotificationProvider.NOTIFICATION_ID)
    }

    private fun startForegroundCompat(notification: Notification) {
        if (!foregroundActive) return
        // Exceptions from startForeground are swallowed, so a failed update leaves the previous
        // foreground state as it was.
        runCatching { startForegroundInternal(notification) }
    }

    private fun startForegroundInternal(notification: Notification) {
        // From Android Q on, the media-playback foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                BelroTroNotificationProvider.NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
        } else {
            startForeground(BelroTroNotificationProvider.NOTIFICATION_ID, notification)
        }
    }

    private fun ensureForeground() {
        // 仅在通知未被用户关闭时入座；用户已禁用通知时不入座（避免常驻通知）
        val provider = notificationProvider ?: return
        if (!provider.isNotificationEnabled()) {
            stopForegroundCompat()
            stopSelf()
            return
        }
        // Set before building so provider updates from now on may repost the notification as
        // foreground.
        foregroundActive = true
        try {
            val notification = provider.buildMediaNotification().notification
            startForegroundInternal(notification)
        } catch (e: Exception) {
            // Falls back to a minimal ongoing notification on the same channel and ID; if that
            // also fails, the error is dropped.
            runCatching {
                val fallback = NotificationCompat.Builder(this, BelroTroNotificationProvider.CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_music)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("正在播放")
                    .setOngoing(true)
                    .build()
                startForegroundInternal(fallback)
            }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the task away stops the service only when nothing is playing.
        if (!MusicPlayer.isPlaybackActive()) {
            stopForegroundCompat()
            stopSelf()
        }
    }

    override fun onDestroy() {
        runCatching {
            getSharedPreferences("belrotro_settings", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(notificationSettingListener)
        }
        notificationProvider?.release()
        notificationProvider = null
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }

    companion object {
        const val ACTION_TOGGLE_PLAY = "com.belrotro.music.action.TOGGLE_PLAY"
        const val ACTION_NEXT = "com.belrotro.music.action.NEXT"
        const val ACTION_PREV = "com.belrotro.music.action.PREV"
        const val ACTION_STOP = "com.belrotro.music.action.STOP"
        const val ACTION_TOGGLE_FAVORITE = "com.belrotro.music.action.TOGGLE_FAVORITE"
        const val EXTRA_OPEN_PLAYER = "open_player"
        const val EXTRA_OPEN_LYRICS = "open_lyrics"

        fun openPlayerIntent(context: Context, openLyrics: Boolean = false): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                // The two request codes keep the plain and lyrics intents separate; with
                // FLAG_UPDATE_CURRENT a shared code would make the later call overwrite the
                // earlier extras.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_OPEN_PLAYER, true)
                putExtra(EXTRA_OPEN_LYRICS, openLyrics)
            }
            return PendingIntent.getActivity(
                context,
                if (openLyrics) 1001 else 1000,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        fun lyricsPendingIntent(context: Context): PendingIntent = openPlayerIntent(context, openLyrics = true)

        fun mediaButtonIntent(context: Context, action: String): PendingIntent {
            val intent = Intent(context, PlaybackService::class.java).setAction(action)
            // Using the action's hashCode as request code gives each button its own PendingIntent,
            // so NEXT and PREV do not replace each other.
            return PendingIntent.getService(
                context,
                action.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
