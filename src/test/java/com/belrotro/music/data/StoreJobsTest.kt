package com.belrotro.music.data

import androidx.media3.common.Player
import com.belrotro.music.data.model.Quality
import com.belrotro.music.data.model.Song
import com.belrotro.music.data.remote.UserStore
import com.belrotro.music.player.MusicPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** J13–J17 store jobs and J19 account sync, through MainViewModel against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StoreJobsTest : DataTestBase() {

    private val moon = Song("880401", "月光", "苏晚", "月光集")

    @Test
    fun favoritePlaylistsToggleAndRemove() {
        val vm = newVm()
        vm.loadDiscover()
        waitUntil { vm.discover.value.hot.isNotEmpty() }
        val p = vm.discover.value.hot.first()
        vm.removeFavoritePlaylist(p.id)
        assertTrue(vm.toggleFavoritePlaylist(p))
        assertEquals(p, vm.favoritePlaylists.value.first())
        assertTrue(prefs.getString("favorite_playlists", "")!!.contains(p.name))
        vm.removeFavoritePlaylist(p.id)
        assertFalse(p.id in vm.favoritePlaylistIds.value)
    }

    @Test
    fun favoriteSongsToggleStoreAndPlay() {
        val vm = newVm()
        if (vm.isFavorite(moon.id)) vm.removeFavorite(moon)
        MusicPlayer.showPending(moon)
        vm.toggleFavorite()
        assertTrue(vm.isFavorite(moon.id))
        assertEquals(moon, vm.favoriteSongs.value.first())
        assertTrue(prefs.getString("favorite_songs", "")!!.contains("880401"))
        vm.playFavoriteSong(0)
        assertEquals(vm.favoriteSongs.value, vm.currentQueue())
        waitUntil { MusicPlayer.currentMediaId() == "880401" }
        vm.removeFavorite(moon)
        assertFalse(moon.id in vm.favorites.value)
    }

    @Test
    fun userPlaylistsCreateAddPlayRemoveDelete() {
        val vm = newVm()
        vm.createPlaylist("跑步")
        val pl = vm.playlists.value.last()
        assertEquals("跑步", pl.name)
        assertTrue(vm.addSongToPlaylist(pl.id, moon))
        assertFalse(vm.addSongToPlaylist(pl.id, moon))
        vm.playPlaylistSong(vm.playlists.value.last(), 0)
        waitUntil { MusicPlayer.currentMediaId() == "880401" }
        assertTrue(prefs.getString("user_playlists", "")!!.contains("880401"))
        vm.removeSongFromPlaylist(pl.id, moon.id)
        assertTrue(vm.playlists.value.last().songs.isEmpty())
        vm.deletePlaylist(pl.id)
        assertFalse(vm.playlists.value.any { it.id == pl.id })
    }

    @Test
    fun recentsNewestFirstWithoutRepeats() {
        val vm = newVm()
        search(vm, "林夏")
        val (a, b) = vm.uiState.value.songs
        vm.playSearchSong(1)
        vm.playSearchSong(0)
        assertEquals(listOf(a, b), vm.recentSongs.value.take(2))
        vm.playRecentSong(1)
        assertEquals(listOf(b, a), vm.recentSongs.value.take(2))
        vm.clearRecents()
        assertTrue(vm.recentSongs.value.isEmpty())
    }

    @Test
    fun downloadSavesFilePlaysOfflineRemovesAndObeysSwitch() {
        val vm = newVm()
        search(vm, "旧车站")
        vm.playSearchSong(0)
        waitUntil { MusicPlayer.currentMediaId() == "880104" }
        vm.startDownload(Quality.STANDARD)
        waitUntil { !vm.downloading.value }
        assertEquals("已下载 标准 音质", vm.serverTip.value)
        val saved = vm.downloads.value.first()
        assertEquals("standard", saved.localQuality)
        assertEquals(201 * 8000L + 44, File(saved.localUri!!).length())

        server.config["download_enabled"] = "0"
        val refused = newVm()
        refused.startDownload(Quality.HIGH)
        assertEquals("下载功能已由后台关闭", refused.serverTip.value)
        assertFalse(DownloadsStore.isDownloaded("880104", "exhigh"))

        server.stop()
        vm.playDownloadSong(0)
        val player = MusicPlayer.player!!
        waitUntil { player.currentMediaItem?.localConfiguration?.uri?.path == saved.localUri && player.playbackState == Player.STATE_ENDED }
        assertNull(player.playerError)
        vm.removeDownload("880104", "standard")
        assertFalse(File(saved.localUri!!).exists())
        assertFalse(DownloadsStore.isDownloaded("880104", "standard"))
    }

    @Test
    fun registerLoginAndCloudMerge() {
        val vm = newVm()
        if (vm.isFavorite(moon.id)) vm.removeFavorite(moon)
        assertTrue(runBlocking { vm.register("xiaolin", "secret1", "小林") })
        assertEquals("小林", vm.user.value!!.nickname)
        MusicPlayer.showPending(moon)
        vm.toggleFavorite()
        vm.createPlaylist("云端歌单")
        waitUntil { server.users["xiaolin"]?.playlists.toString().contains("云端歌单") && server.users["xiaolin"]?.favorites.toString().contains("880401") }

        vm.logout()
        assertFalse(UserStore.isLoggedIn())
        vm.removeFavorite(moon)
        vm.deletePlaylist(vm.playlists.value.last().id)
        assertFalse(runBlocking { vm.login("xiaolin", "wrong-pass") })
        assertTrue(runBlocking { vm.login("xiaolin", "secret1") })
        assertEquals("xiaolin", UserStore.username)
        assertTrue(vm.isFavorite(moon.id))
        assertTrue(vm.playlists.value.any { it.name == "云端歌单" })
        assertEquals(2, server.reportCount("login"))
    }
}
