/*
 * Drives the full-screen player through Compose on a fixed 411x891 dp screen, after playing a
 * search for 林夏. It covers the transport buttons, the seek and volume sliders, the quality switch
 * and play mode, favourite, add to playlist and download. It also covers tappable and swipeable
 * lyrics, the queue, the comments sheet, and notification intents delivered to MainActivity. Each
 * test checks the result on MusicPlayer.state, the media3 player, the stores or the ViewModel, and
 * uses waitUntil wherever the player or the server works off the main thread.
 */
package com.belrotro.music.ui

import android.app.PendingIntent
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.test.platform.app.InstrumentationRegistry
import com.belrotro.music.player.PlaybackService
import org.robolectric.Shadows.shadowOf
import android.content.Context
import android.media.AudioManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.belrotro.music.data.DownloadsStore
import com.belrotro.music.data.PlaylistStore
import com.belrotro.music.data.model.Quality
import com.belrotro.music.player.MusicPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The size qualifiers give every test the same screen dimensions for the player layout.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlayerScreenTest : RootTestBase() {
    /**
     * The value is read again on each use, so it always gives the current PlayerState rather than
     * a snapshot.
     */
    private val state get() = MusicPlayer.state.value

    /**
     * Plays the first 林夏 search result, opens the player, and confirms it is open by its close
     * button.
     */
    private fun startPlayer() {
        playFromSearch("林夏")
        openPlayer()
        compose.onNodeWithContentDescription("关闭").assertIsDisplayed()
    }

    /** Play/pause, seek bar, next, prev, quality and play mode act on the player and the queue. */
    @Test
    fun controlsActOnThePlayer() {
        startPlayer()
        val player = MusicPlayer.player!!
        val firstItem = player.currentMediaItem
        // The first node with a SetProgress action is the seek bar. Setting 0.5 must place the
        // position between 100_000 and 116_000 ms.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // 暂停时拖动：位置即刻跟上
        assertTrue("$state", state.positionMs in 100_000L..116_000L)
        // The play button's description is 播放 while paused and 暂停 while playing, so each click is
        // found by the state it is about to change.
        compose.onNodeWithContentDescription("播放").performClick()
        assertTrue(state.isPlaying)
        compose.onNodeWithContentDescription("暂停").performClick()
        assertFalse(state.isPlaying)
        compose.onNodeWithContentDescription("下一首").performClick()
        // Next and previous move through the 林夏 search results in list order, from 夏日来信 to 蝉鸣 and
        // back.
        waitUntil { state.song?.title == "蝉鸣" }
        compose.onNodeWithContentDescription("上一首").performClick()
        waitUntil { state.song?.title == "夏日来信" }
        // 等「上一首」的条目真正交给播放器，再拖动
        waitUntil { player.currentMediaItem !== firstItem && player.currentMediaItem?.mediaId == state.song?.id && player.duration > 0 }
        // 先暂停：拖动后的进度不会在打开音质面板时跑完
        compose.onNodeWithContentDescription("暂停").performClick()
        vm.seekTo(100_000)
        // resumedAt takes the player's position at the media item transition caused by the quality
        // switch; -1 means no transition happened.
        var resumedAt = -1L
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) { resumedAt = player.currentPosition }
        })
        // The quality button is found by the label of the current quality, and LOSSLESS is then
        // picked from the panel.
        compose.onNodeWithText(vm.quality.value.label).performClick()
        compose.onNodeWithText(Quality.LOSSLESS.label).performClick()
        assertEquals(Quality.LOSSLESS, vm.quality.value)
        // 换音质从当前进度续播，整首仍在：时长不变
        waitUntil { MusicPlayer.currentUrl()!!.contains("lossless") && player.duration > 0 }
        // After the switch the duration must be 215_000 ms, and playback must resume at or after
        // the 100_000 ms seek.
        assertEquals(215_000L, player.duration)
        assertTrue("$resumedAt", resumedAt >= 100_000)
        // Clicking the mode label moves on from 单曲循环 to REPEAT_ALL, which then shows as 列表循环.
        compose.onNodeWithText("单曲循环").performClick()
        compose.onNodeWithText("列表循环").assertIsDisplayed()
        assertEquals(PlayMode.REPEAT_ALL, vm.playMode.value)
    }

    /** Favourite, add to a user playlist, download at a quality and the media volume from the player. */
    @Test
    fun favouritePlaylistDownloadAndVolume() {
        // The playlist is created in the store before the player opens, so it is listed in the
        // add-to-playlist picker.
        val list = PlaylistStore.createPlaylist("根界面测试歌单")
        startPlayer()
        val id = state.song!!.id
        val wasFavorite = id in vm.favorites.value
        // The button's description depends on whether the song is already a favourite, so the test
        // reads that first and expects a flip.
        compose.onNodeWithContentDescription(if (wasFavorite) "取消喜欢" else "喜欢").performClick()
        assertEquals(!wasFavorite, id in vm.favorites.value)
        compose.onNodeWithContentDescription("加入歌单").performClick()
        compose.onNodeWithText("根界面测试歌单").performClick()
        assertTrue(PlaylistStore.playlists.value.first { it.id == list.id }.songs.any { it.id == id })
        // Removing any earlier download means isDownloaded can only become true from this
        // download.
        DownloadsStore.remove(id)
        compose.onNodeWithContentDescription("下载").performClick()
        compose.onNodeWithText("下载${Quality.HIGH.label}").performClick()
        waitUntil { DownloadsStore.isDownloaded(id, Quality.HIGH.apiLevel) && !vm.downloading.value }
        // The second SetProgress node is the volume slider; a value of 3f must set the music
        // stream volume to 3.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        val audio = compose.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    /** Tapping a line (paused) seeks there and it becomes the current line; swipe opens and closes the full lyrics. */
    @Test
    fun lyricsFollowPositionAndTapSeeks() {
        startPlayer()
        compose.onNodeWithText("你写下整个夏天").performClick()
        // The tap must seek into that line's span, from 47_400 ms up to 86_800 ms.
        assertTrue(state.positionMs in 47_400L until 86_800L)
        // waitForIdle lets the lyric list recompose before the selected state is checked.
        compose.waitForIdle()
        compose.onNodeWithText("你写下整个夏天").assertIsSelected()
        compose.onNodeWithText("蝉声落在纸上").assertIsNotSelected()

        // Swiping left on a lyric line opens the full lyrics page, which is known by its 关闭歌词
        // button.
        compose.onNodeWithText("风把信吹到窗前").performTouchInput { swipeLeft() }
        compose.onNodeWithContentDescription("关闭歌词").assertIsDisplayed()
        // onLast picks the node on the full lyrics page, because the same line is also on the
        // player page.
        compose.onAllNodesWithText("我读了一遍又一遍").onLast().performClick()
        assertTrue(state.positionMs in 126_200L until 165_600L)
        compose.onAllNodesWithText("我读了一遍又一遍").onLast().performTouchInput { swipeRight() }
        compose.onNodeWithContentDescription("关闭歌词").assertDoesNotExist()
    }

    /** The queue lists the search results and a tap plays that one. */
    @Test
    fun queuePlaysPickedSong() {
        startPlayer()
        compose.onNodeWithContentDescription("播放队列").performClick()
        compose.onNodeWithText("播放队列").assertIsDisplayed()
        compose.onNodeWithText("旧车站").performClick()
        waitUntil { state.song?.title == "旧车站" }
        // A "▶ " marker must be shown in the queue once the picked song is playing.
        compose.onNodeWithText("▶ ").assertIsDisplayed()
    }

    /** Comments load with their total, HOT and NEW order, load more, and are cleared on close. */
    @Test
    fun commentsSortPageAndClear() {
        startPlayer()
        compose.onNodeWithContentDescription("评论").performClick()
        waitUntil { vm.comments.value.comments.isNotEmpty() }
        val loaded = vm.comments.value
        compose.onNodeWithText("共 ${loaded.total} 条").assertIsDisplayed()
        // HOT order comes first, so the first comment must have the highest like count.
        assertEquals(loaded.comments.sortedByDescending { it.likedCount }.first().likedCount, loaded.comments.first().likedCount)
        compose.onNodeWithText("赞 ${loaded.comments.first().likedCount}").assertIsDisplayed()
        compose.onNodeWithText("最新").performClick()
        // After 最新 is tapped, the first comment must have the latest time, shown in the local
        // default format.
        val newest = vm.comments.value.comments.first()
        assertEquals(loaded.comments.maxOf { it.time }, newest.time)
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        compose.onAllNodesWithText(fmt.format(Date(newest.time))).onFirst().assertIsDisplayed()
        // The scrollable list is the node with a descendant showing likes; it is scrolled until
        // the load-more row is in view.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("赞 ", substring = true)), useUnmergedTree = true)
            .performScrollToNode(hasText("加载更多"))
        compose.onNodeWithText("加载更多").performClick()
        waitUntil { !vm.comments.value.isLoadingMore }
        // One more page uses up the server's comments, so hasMore is false and the load-more row
        // disappears.
        assertFalse(vm.comments.value.hasMore)
        compose.onNodeWithText("加载更多").assertDoesNotExist()
        // Back closes the comments sheet and clears the loaded comments, while the player itself
        // stays open.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertTrue(vm.comments.value.comments.isEmpty())
        compose.onNodeWithContentDescription("关闭").assertIsDisplayed()
    }

    /** The notification's lyrics and cover taps reach MainActivity, which opens the player (lyrics page for lyrics). */
    @Test
    fun notificationTapsOpenPlayerOrLyrics() {
        playFromSearch("林夏")
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // Delivers the intent saved in a PendingIntent to MainActivity as a new intent, as a
        // notification tap would.
        fun tap(intent: PendingIntent) = instrumentation.callActivityOnNewIntent(compose.activity, shadowOf(intent).savedIntent)
        tap(PlaybackService.lyricsPendingIntent(compose.activity))
        compose.onNodeWithContentDescription("关闭歌词").assertIsDisplayed()
        compose.onNodeWithContentDescription("关闭歌词").performClick()
        // The lyrics page is closed and then the player, so the next tap starts with no player
        // open.
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.onNodeWithContentDescription("关闭").assertDoesNotExist()
        // openPlayerIntent must open the player without the lyrics page.
        tap(PlaybackService.openPlayerIntent(compose.activity))
        compose.onNodeWithContentDescription("关闭").assertIsDisplayed()
        compose.onNodeWithContentDescription("关闭歌词").assertDoesNotExist()
    }
}
