/*
 * Checks MainActivity's root: the notice and update dialogs driven by the app config, the bottom
 * bar and MiniPlayer, and the order in which back closes the player and then leaves a tab. The
 * init block changes the server config when the test class is built, before the compose rule
 * launches the activity, so the first config fetch already carries the notice and the new version.
 */
package com.belrotro.music.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.belrotro.music.player.MusicPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RootScreenTest : RootTestBase() {
    /**
     * notice_seconds 3 yields the label 我知道了（3s）, and 9.9.9 lies above the server's default
     * latest_version 1.23.5, which brings up 发现新版本.
     */
    init {
        server.config["notice"] = "今晚十点维护"
        server.config["notice_seconds"] = "3"
        server.config["latest_version"] = "9.9.9"
        server.config["download_url"] = "http://127.0.0.1/belrotro.apk"
    }

    /**
     * Runs back on the UI thread, where the dispatcher's callbacks run.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** The root shows the bar and MiniPlayer, the notice counts down before it closes, then the update dialog. */
    @Test
    fun startShowsBarMiniPlayerNoticeAndUpdate() {
        waitUntil { vm.noticeDialog.value != null }
        compose.onNodeWithText("今晚十点维护").assertIsDisplayed()
        // 倒计时未结束不能关闭，返回键也不能跳过
        compose.onNodeWithText("我知道了（3s）").assertIsNotEnabled()
        back()
        compose.onNodeWithText("今晚十点维护").assertIsDisplayed()
        // Advancing the test clock 3.5 s passes the 3 s countdown with half a second to spare.
        compose.mainClock.advanceTimeBy(3_500)
        // onNodeWithText matches whole text, so this finds only the finished label without the
        // seconds.
        compose.onNodeWithText("我知道了").assertIsEnabled().performClick()
        assertNull(vm.noticeDialog.value)
        compose.onNodeWithText("发现新版本").assertIsDisplayed()
        compose.onNodeWithText("立即下载").performClick()
        // Robolectric records the started activity instead of launching it; its data must be
        // download_url.
        assertEquals("http://127.0.0.1/belrotro.apk", shadowOf(compose.activity).nextStartedActivity.dataString)
        // 公告次数用完：再次启动不再弹出
        val again = ViewModelProvider(ViewModelStore(), MainViewModel.factory(compose.activity))[MainViewModel::class.java]
        // A saying shows the new model has finished its start-up loads, so a null notice means it
        // was skipped, not still pending.
        waitUntil { again.saying.value != null }
        assertNull(again.noticeDialog.value)

        vm.dismissUpdate()
        compose.waitForIdle()
        compose.onNodeWithText("音乐").assertIsDisplayed()
        compose.onNodeWithText("我的").assertIsDisplayed()
        compose.onNodeWithText(MusicPlayer.state.value.song?.title ?: "未在播放").assertIsDisplayed()
    }

    /** MiniPlayer plays/pauses, skips and opens the player; back closes the player, then leaves a tab for 发现. */
    @Test
    fun miniPlayerControlsAndBackOrder() {
        // Both dialogs are closed so they cannot cover the MiniPlayer controls.
        waitUntil { vm.updateDialog.value != null }
        vm.dismissUpdate()
        vm.dismissNotice()
        playFromSearch("林夏")
        compose.onNodeWithText("林夏").assertIsDisplayed()
        compose.onNodeWithContentDescription("播放").performClick()
        assertEquals(true, MusicPlayer.state.value.isPlaying)
        compose.onNodeWithContentDescription("下一首").performClick()
        // Searching 林夏 returns catalog songs in order 夏日来信, 蝉鸣, 晚风吹过, 旧车站, so the first result is
        // 夏日来信 and 下一首 moves to 蝉鸣.
        waitUntil { MusicPlayer.state.value.song?.title == "蝉鸣" }
        // Switching to 我的 first makes the second back leave that tab.
        compose.onNodeWithText("我的").performClick()
        openPlayer()
        compose.onNodeWithContentDescription("关闭").assertIsDisplayed()
        back()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("关闭").assertDoesNotExist()
        compose.onNodeWithText("音乐").assertIsDisplayed()
        // Back from 我的 goes to the music tab, whose discover page shows 每日推荐.
        back()
        compose.waitForIdle()
        compose.onNodeWithText("每日推荐").assertIsDisplayed()
    }
}
