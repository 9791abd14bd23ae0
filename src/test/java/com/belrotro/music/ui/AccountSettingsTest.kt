package com.belrotro.music.ui

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.belrotro.music.data.FavoriteStore
import com.belrotro.music.data.model.Quality
import com.belrotro.music.data.model.Song
import com.belrotro.music.data.remote.ServerRepository
import com.belrotro.music.data.remote.UserStore
import com.belrotro.music.player.MusicPlayer
import com.belrotro.music.player.PlaybackService
import com.belrotro.music.ui.theme.ThemeMode
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Account, settings and about, from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest : ProfileTestBase() {

    /**
     * The field is cleared before typing, so the second password replaces the wrong one instead of
     * being appended to it.
     */
    private fun type(label: String, text: String) {
        compose.onNodeWithText(label).performTextClearance()
        compose.onNodeWithText(label).performTextInput(text)
    }

    @Test
    fun registerLogoutWrongPasswordThenLoginMerges() {
        openProfile()
        click("登录")
        click("没有账号？去注册")
        type("用户名", "tester")
        type("密码", "secret1")
        type("昵称", "小测")
        click("注册")
        // 注册后先把本地数据推上去
        waitUntil { shows("退出登录") && server.users["tester"]?.playlistFavs != null }
        assertTrue(shows("小测"))
        // 通知栏的「喜欢」与新歌单都推到云端
        MusicPlayer.showPending(Song("880401", "月光", "苏晚", "月光集"))
        Robolectric.buildService(PlaybackService::class.java).create()
            .withIntent(Intent(compose.activity, PlaybackService::class.java).setAction(PlaybackService.ACTION_TOGGLE_FAVORITE))
            .startCommand(0, 1).destroy()
        waitUntil { server.users["tester"]!!.favorites.toString().contains("880401") }
        vm.createPlaylist("云端歌单")
        waitUntil { server.users["tester"]!!.playlists.toString().contains("云端歌单") }

        click("退出登录")
        assertTrue(shows("未登录"))
        assertEquals("", UserStore.token)
        // While logged out, the playlist is deleted locally and the account's favourites are
        // replaced with one song. The next login must bring both back from the account.
        vm.deletePlaylist(vm.playlists.value.first { it.name == "云端歌单" }.id)
        server.users["tester"]!!.favorites =
            JsonParser.parseString("""[{"id":"880103","title":"晚风吹过","artist":"林夏","album":"晚风"}]""")

        click("登录")
        type("用户名", "tester")
        type("密码", "wrong12")
        click("登录")
        // The screen must show the error text that ServerRepository keeps, and the user must stay
        // null.
        waitUntil { ServerRepository.lastError != null && shows(ServerRepository.lastError!!) }
        assertNull(vm.user.value)

        type("密码", "secret1")
        click("登录")
        // After the right password, the account's favourite is local again, and the playlist
        // deleted while logged out has returned.
        waitUntil { shows("退出登录") && FavoriteStore.isFavorite("880103") }
        assertTrue(shows("小测"))
        assertTrue(vm.playlists.value.any { it.name == "云端歌单" })
    }

    @Test
    fun settingsPersistAndTakeEffect() {
        vm.playLocalSong(listOf(Song("880201", "海岸线", "北岛乐队", "海岸线")), 0)
        // Playing a song first fills the listen cache, so the size shown in settings is above
        // zero.
        waitUntil { vm.listenCacheSizeMb() > 0 }
        MusicPlayer.pause()
        openProfile()
        click("设置")
        assertTrue(shows("播放缓存 ${vm.listenCacheSizeMb()} MB"))
        // The karaoke setting is read before the click, so the test can check for a flip in either
        // direction.
        val karaoke = vm.karaokeLyrics.value
        click("深色")
        click("逐字歌词")
        // performScrollTo brings rows lower in the settings list into view before they are
        // clicked.
        compose.onNodeWithText("边听边存").performScrollTo().performClick()
        compose.onNodeWithText(Quality.LOSSLESS.label).performScrollTo().performClick()
        idle()
        assertEquals(Quality.LOSSLESS, vm.quality.value)
        // 重新创建 ViewModel（如同重启）读回设置
        val fresh = ViewModelProvider(ViewModelStore(), MainViewModel.factory(compose.activity))[MainViewModel::class.java]
        assertEquals(ThemeMode.DARK, fresh.themeMode.value)
        assertEquals(!karaoke, fresh.karaokeLyrics.value)
        assertFalse(fresh.listenCacheEnabled.value)
        compose.onNodeWithText("清空缓存").performScrollTo().performClick()
        idle()
        // Clearing the cache must bring the size shown to 0 MB.
        assertTrue(shows("播放缓存 0 MB"))
    }

    @Test
    fun aboutListsVersionChangelogAndAnnouncements() {
        // The test waits for the announcements to load before opening About, so they are already
        // present when the page shows.
        waitUntil { vm.announcements.value.isNotEmpty() }
        openProfile()
        click("设置")
        compose.onNodeWithText("关于").performScrollTo().performClick()
        idle()
        assertTrue(shows("版本 1.23.5"))
        assertTrue(shows("新版本上线"))
        assertTrue(shows("1.23.5"))
    }
}
