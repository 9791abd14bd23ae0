/*
 * Drives the profile tab through MainActivity: each test changes a list through the view model or
 * one of the stores, then checks what the screen shows, what MusicPlayer plays and what lands in
 * the belrotro_settings preferences. The ProfileTestBase helpers carry each tap and wait for the
 * UI after it, so checks read settled state. FavoriteStore, RecentStore, PlaylistStore,
 * DownloadsStore and MusicPlayer are used without an instance. For that reason the favourite tests
 * first put their own entry into a known state rather than assume an empty start.
 */
package com.belrotro.music.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import com.belrotro.music.data.DownloadsStore
import com.belrotro.music.data.FavoriteStore
import com.belrotro.music.data.PlaylistStore
import com.belrotro.music.data.RecentStore
import com.belrotro.music.data.model.Playlist
import com.belrotro.music.data.model.Quality
import com.belrotro.music.data.model.Song
import com.belrotro.music.player.MusicPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The profile page and its song lists, from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ProfileListsTest : ProfileTestBase() {
    /**
     * Both ids are Kuwo rids in Catalog (880102 is 蝉鸣, 880104 is 旧车站), and title, artist and album
     * match the catalog, so clickSong finds rows reading "林夏 · 夏日来信" and "林夏 · 晚风".
     */
    private val cicada = Song("880102", "蝉鸣", "林夏", "夏日来信")
    private val station = Song("880104", "旧车站", "林夏", "晚风")

    @Test
    fun favoritePlaylistsListOpenAndRemove() {
        // Clears leftover favourites so that 3102 (治愈民谣) is the only one. The single 取消收藏 heart
        // later is then unambiguous, since onNodeWithContentDescription fails when more than one
        // node matches.
        vm.favoritePlaylists.value.forEach { vm.removeFavoritePlaylist(it.id) }
        vm.toggleFavoritePlaylist(Playlist("3102", "治愈民谣"))
        // Toggling writes to preferences at once; the stored value is only checked to contain the
        // name.
        assertTrue(prefs.getString("favorite_playlists", "")!!.contains("治愈民谣"))
        openProfile()
        // 治愈民谣 holds 旧车站 in Catalog, so seeing that title proves the detail loaded its songs from
        // the server.
        scrollClick("治愈民谣")
        // 点击打开歌单详情：歌单歌曲从服务器加载
        waitUntil { shows("旧车站") }
        // Back returns to the profile page, which must be scrolled again before the heart row can
        // be tapped.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        idle()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("治愈民谣"))
        compose.onNodeWithContentDescription("取消收藏").performClick()
        idle()
        assertFalse(shows("治愈民谣"))
        // Removal must clear both the view-model ids and the saved preference, checked one after
        // the other.
        assertTrue(vm.favoritePlaylistIds.value.isEmpty())
        assertFalse(prefs.getString("favorite_playlists", "")!!.contains("治愈民谣"))
    }

    @Test
    fun favoriteSongsListPlayAndRemove() {
        // toggle flips the state, so it runs only when cicada is not yet a favourite; otherwise it
        // would remove it.
        if (!FavoriteStore.isFavorite(cicada.id)) FavoriteStore.toggle(cicada)
        openProfile()
        click("我的喜欢")
        clickSong(cicada)
        waitUntil { MusicPlayer.state.value.song?.id == cicada.id }
        // Playing from 我的喜欢 makes the whole favourites list the queue, in the same order.
        assertEquals(vm.favoriteSongs.value, vm.currentQueue())
        assertTrue(prefs.getString("favorite_songs", "")!!.contains(cicada.id))
        // Each row has its own 移除 button; taking the one at cicada's list index assumes the
        // buttons come in list order.
        val index = vm.favoriteSongs.value.indexOfFirst { it.id == cicada.id }
        compose.onAllNodesWithContentDescription("移除")[index].performClick()
        idle()
        assertFalse(FavoriteStore.isFavorite(cicada.id))
        assertTrue(vm.favoriteSongs.value.none { it.id == cicada.id })
    }

    @Test
    fun userPlaylistCreateAddPlayRemoveDelete() {
        openProfile()
        scrollClick("新建歌单")
        compose.onNodeWithText("歌单名称").performTextInput("跑步")
        click("创建")
        // The playlist is looked up by name once, and later checks use its id because the rename
        // changes the name.
        val created = vm.playlists.value.first { it.name == "跑步" }
        assertTrue(vm.addSongToPlaylist(created.id, station))
        // The second add of the same song returns false, so a playlist never holds a song twice.
        assertFalse(vm.addSongToPlaylist(created.id, station))
        assertTrue(prefs.getString("user_playlists", "")!!.contains(station.id))
        scrollClick("跑步")
        clickSong(station)
        waitUntil { MusicPlayer.state.value.song?.id == station.id }
        // The playlist holds only station, so exactly one 移除 button exists; removing it leaves the
        // empty-list hint.
        compose.onNodeWithContentDescription("移除").performClick()
        idle()
        assertTrue(shows("歌单还没有歌曲，在播放页添加"))
        compose.activity.onBackPressedDispatcher.onBackPressed()
        idle()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("跑步"))
        // A long press on the playlist name opens the dialog offering 重命名 and 删除.
        compose.onNodeWithText("跑步").performTouchInput { longClick() }
        idle()
        // 长按对话框也可改名：空名不能确认
        click("重命名")
        // The text field may lie outside the visible area, so the scrollable is moved to the
        // editable node before it is cleared.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNodeWithText("改名").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("晨跑")
        click("改名")
        // The rename is checked in PlaylistStore itself, by the id saved at creation.
        assertEquals("晨跑", PlaylistStore.playlists.value.first { it.id == created.id }.name)
        compose.onNodeWithText("晨跑").performTouchInput { longClick() }
        idle()
        click("删除")
        assertTrue(PlaylistStore.playlists.value.none { it.id == created.id })
    }

    @Test
    fun recentsNewestFirstPlayAndClear() {
        // Recorded oldest first, so newest first gives station (880104) then cicada (880102).
        RecentStore.record(cicada)
        RecentStore.record(station)
        openProfile()
        click("最近播放")
        assertEquals(listOf("880104", "880102"), vm.recentSongs.value.take(2).map { it.id })
        clickSong(cicada)
        waitUntil { MusicPlayer.state.value.song?.id == cicada.id }
        // 再播放的一首移到最前，不重复
        assertEquals(listOf("880102", "880104"), vm.recentSongs.value.take(3).map { it.id })
        click("清空")
        assertTrue(shows("暂无播放记录"))
    }

    @Test
    fun downloadPlaysOfflineAndRemoves() {
        // startDownload takes only a quality, so station is first made the playing song and the
        // test waits for it before downloading.
        vm.playLocalSong(listOf(station), 0)
        waitUntil { MusicPlayer.state.value.song?.id == station.id }
        vm.startDownload(Quality.HIGH)
        // A download is keyed by song id and the quality's apiLevel, the same pair checked after
        // removal.
        waitUntil { DownloadsStore.isDownloaded(station.id, Quality.HIGH.apiLevel) }
        openProfile()
        click("下载管理")
        assertTrue(shows(Quality.HIGH.label))
        // The audio request count before the replay; an equal count afterwards, with a non-empty
        // localUri file, shows the download was played offline.
        val audioRequests = server.requests.count { "/audio/" in it }
        clickSong(station)
        val playing = MusicPlayer.state.value.song
        assertEquals(station.id, playing?.id)
        assertTrue(File(playing!!.localUri!!).length() > 0)
        idle()
        assertEquals(audioRequests, server.requests.count { "/audio/" in it })
        // 音质标签与「正在播放」之间留出间距
        val mark = compose.onNodeWithText("正在播放").getBoundsInRoot()
        // Bounds are in dp: the label's left edge minus the mark's right edge is the gap, which
        // must be at least 4 dp.
        assertTrue(compose.onNodeWithText(Quality.HIGH.label).getBoundsInRoot().left - mark.right >= 4.dp)
        val index = vm.downloads.value.indexOfFirst { it.id == station.id }
        compose.onAllNodesWithContentDescription("移除")[index].performClick()
        idle()
        assertFalse(DownloadsStore.isDownloaded(station.id, Quality.HIGH.apiLevel))

        // download_enabled=0：后台关闭下载
        server.config["download_enabled"] = "0"
        // A model built on a fresh ViewModelStore loads the changed config, while the activity's
        // model keeps the config it already read.
        val refused = ViewModelProvider(ViewModelStore(), MainViewModel.factory(compose.activity))[MainViewModel::class.java]
        waitUntil { refused.appConfig.value != null }
        refused.startDownload(Quality.HIGH)
        // The refusal appears as serverTip, and nothing is stored for station.
        assertEquals("下载功能已由后台关闭", refused.serverTip.value)
        assertFalse(DownloadsStore.isDownloaded(station.id, Quality.HIGH.apiLevel))
    }
}
