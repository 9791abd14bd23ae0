/*
 * Runs PlaybackService under Robolectric with a song already handed to MusicPlayer, and reads the
 * last foreground notification after each step. The test checks the session token, the title and
 * artist in the custom RemoteViews, the play/pause and favourite icons, and the button labels.
 * Action intents are sent through the same service controller. Turning show_notification off must
 * take the service out of the foreground and stop it. idle() follows every change that reaches the
 * service through MusicPlayer.state.
 */
package com.belrotro.music.player

import android.app.Application
import android.app.Notification
import android.media.session.MediaSession
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.belrotro.music.R
import com.belrotro.music.AppTest
import com.belrotro.music.data.FavoriteStore
import com.belrotro.music.data.model.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The foreground media notification of the playing song, its buttons and the show_notification setting. */
@RunWith(RobolectricTestRunner::class)
class PlaybackNotificationTest : AppTest() {
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Inflates the RemoteViews into a throwaway FrameLayout so that their texts and images can be
     * read.
     */
    private fun RemoteViews.inflate() = apply(ctx, FrameLayout(ctx))
    /**
     * Walks the view tree depth first and collects the text of every TextView; other leaf views
     * add nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
    /**
     * Icons are compared by the resource id their drawable was created from.
     */
    private fun icon(views: RemoteViews, id: Int) = shadowOf(views.inflate().findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun notificationFollowsSongButtonsAndSetting() {
        val prefs = ctx.getSharedPreferences("belrotro_settings", Context.MODE_PRIVATE)
        // show_notification is set to true before the service is created.
        prefs.edit().putBoolean("show_notification", true).commit()
        val song = Song("2001001", "夏日来信", "林夏", "夏日来信", artwork = "${server.baseUrl}/cover/2001001.png")
        MusicPlayer.play(song, "${server.baseUrl}/audio/2001001")
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1. Later intents use
        // ids 2 and 3 on the same service instance.
        val controller = Robolectric.buildService(PlaybackService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        idle()
        val n = shadowOf(service).lastForegroundNotification
        // 媒体样式带上会话令牌：系统媒体控件与锁屏据此接管
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token::class.java))
        assertEquals("夏日来信", n.contentView.inflate().findViewById<TextView>(R.id.np_title).text.toString())
        assertEquals("林夏", n.bigContentView.inflate().findViewById<TextView>(R.id.np_artist).text.toString())
        // The song has just started, so the big view shows the pause icon.
        assertEquals(R.drawable.ic_pause, icon(n.bigContentView, R.id.np_play))
        // 每个按钮都带字
        assertTrue(texts(n.bigContentView.inflate()).containsAll(listOf("歌词", "上一首", "播放 / 暂停", "下一首", "喜欢")))

        // 喜欢按钮切换 FavoriteStore，图标随之改变
        val wasFavorite = FavoriteStore.isFavorite(song.id)
        controller.withIntent(Intent(ctx, PlaybackService::class.java).setAction(PlaybackService.ACTION_TOGGLE_FAVORITE))
            .startCommand(0, 2)
        assertEquals(!wasFavorite, FavoriteStore.isFavorite(song.id))
        // The expected icon is the opposite of the state before the toggle: filled once the song
        // is a favourite, outlined once it is not.
        val favIcon = if (wasFavorite) R.drawable.ic_favorite_border else R.drawable.ic_favorite
        assertEquals(favIcon, icon(shadowOf(service).lastForegroundNotification.bigContentView, R.id.np_favorite))

        // 播放/暂停：图标随 MusicPlayer.state 重发
        controller.withIntent(Intent(ctx, PlaybackService::class.java).setAction(PlaybackService.ACTION_TOGGLE_PLAY))
            .startCommand(0, 3)
        idle()
        // ACTION_TOGGLE_PLAY paused playback, and the notification was posted again with the play
        // icon.
        assertEquals(false, MusicPlayer.state.value.isPlaying)
        assertEquals(R.drawable.ic_play, icon(shadowOf(service).lastForegroundNotification.bigContentView, R.id.np_play))

        // 关闭通知：移出前台并停止，之后的状态变化不再入座
        prefs.edit().putBoolean("show_notification", false).commit()
        idle()
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        MusicPlayer.togglePlayPause()
        idle()
        // After a later state change the service is still out of the foreground, so it did not
        // post again.
        assertTrue(shadowOf(service).isForegroundStopped)
        MusicPlayer.pause()
        controller.destroy()
    }
}
