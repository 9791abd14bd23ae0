package com.belrotro.music.data

import androidx.media3.common.Player
import com.belrotro.music.data.model.Song
import com.belrotro.music.player.MusicPlayer
import com.belrotro.music.ui.PlayMode
import com.belrotro.stub.CatalogSong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2 start-up, J4 search paging, J5 suggestions, J6 play, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class StartSearchPlayTest : DataTestBase() {

    @Test
    fun startUpReadsConfigAnnouncementsAndSayingEachMinute() {
        server.failingHosts += "api.yujn.cn"
        val vm = newVm()
        assertEquals(1, server.reportCount("launch"))
        assertEquals("1.23.5", vm.appConfig.value!!.latestVersion)
        assertEquals(listOf("新版本上线", "欢迎使用"), vm.announcements.value.map { it.title })
        // 一言接口失败时回退到后台最新的一句
        assertEquals("凡是过往，皆为序章。", vm.saying.value!!.content)
        server.failingHosts.clear()
        waitUntil { vm.saying.value!!.source.isNotEmpty() }
        assertTrue(vm.saying.value!!.content in server.sayings.map { it.content })
    }

    @Test
    fun noticeCountAndUpdateVersionRules() {
        prefs.edit().remove("notice_shown_count").commit()
        server.config += mapOf("notice" to "今晚维护", "notice_times" to "2", "latest_version" to "1.23.10", "download_url" to "https://dl/apk")
        val vms = List(3) { newVm() }
        assertEquals(listOf(true, true, false), vms.map { it.noticeDialog.value != null })
        // 逐段按数字比较：1.23.10 比 1.23.5 新
        assertEquals("1.23.10" to "https://dl/apk", vms[0].updateDialog.value)
        server.config["latest_version"] = "1.23.5.0"
        assertNull(newVm().updateDialog.value)
    }

    @Test
    fun searchPagesThroughResults() {
        server.songs += (10..34).map { CatalogSong("30000$it", "99$it", "测试曲$it", "测试歌手", "测试专辑", 150, 1, emptyList()) }
        val vm = newVm()
        vm.search()
        assertEquals("请先输入歌曲名或歌手名", vm.serverTip.value)
        search(vm, "测试")
        assertEquals(20, vm.uiState.value.songs.size)
        assertFalse(vm.uiState.value.isEnd)
        vm.nextPage()
        waitUntil { vm.uiState.value.page == 2 && !vm.uiState.value.isLoading }
        assertEquals(listOf("测试曲30", "测试曲31", "测试曲32", "测试曲33", "测试曲34"), vm.uiState.value.songs.map { it.title })
        assertTrue(vm.uiState.value.isEnd)
        // 回到第一页直接命中缓存，不再请求
        vm.prevPage()
        assertEquals(1, vm.uiState.value.page)
        assertEquals("测试曲10", vm.uiState.value.songs.first().title)
        assertEquals(2, server.requests.count { it.startsWith("/www.kuwo.cn/api/search") })
    }

    @Test
    fun suggestionsFollowTypingAndSearchEnabledZeroBlocksThem() {
        val vm = newVm()
        vm.onKeywordChange("月光")
        waitUntil { vm.suggest.value.items.isNotEmpty() }
        assertTrue(vm.suggest.value.expanded)
        vm.applySuggestion(vm.suggest.value.items.first { it.name == "月光" })
        assertFalse(vm.suggest.value.expanded)
        assertEquals("月光 苏晚", vm.uiState.value.keyword)
        waitUntil { vm.uiState.value.hasSearched && !vm.uiState.value.isLoading }
        assertEquals("月光", vm.uiState.value.songs.first().title)

        server.config["search_enabled"] = "0"
        val blocked = newVm()
        val asked = server.requests.count { it.contains("/suggest/") }
        blocked.onKeywordChange("星河")
        idle(10)
        assertFalse(blocked.suggest.value.expanded)
        assertEquals(asked, server.requests.count { it.contains("/suggest/") })
    }

    @Test
    fun playSearchSongPlaysResolvedStreamAndRecordsIt() {
        val vm = newVm()
        search(vm, "旧车站")
        val song = vm.uiState.value.songs.single()
        vm.playSearchSong(0)
        waitUntil { MusicPlayer.currentMediaId() == song.id && vm.lyrics.value.isNotEmpty() && server.playReports.isNotEmpty() }
        val player = MusicPlayer.player!!
        assertEquals("${server.baseUrl}/audio/2001004?level=exhigh", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        waitUntil { player.playbackState == Player.STATE_ENDED }
        assertNull(player.playerError)
        assertEquals(201_000L, MusicPlayer.lastEndedDurationMs)
        assertEquals(song, RecentStore.recents.value.first())
        assertEquals(listOf("880104"), server.playReports)
        assertEquals("旧车站的时钟停了", vm.lyrics.value.first().text)
    }

    @Test
    fun playModeDecidesNextAndPrev() {
        val vm = newVm()
        val songs = (1..3).map { Song("L$it", "本地$it", "我", "专辑", localUri = "/sdcard/Music/$it.wav") }
        fun current() = vm.playerState.value.song?.id
        vm.setPlayMode(PlayMode.SEQUENCE)
        vm.playLocalSong(songs, 2)
        vm.playNext(auto = true)
        assertEquals("L3", current())
        vm.playNext()
        assertEquals("L1", current())
        vm.playPrev()
        assertEquals("L3", current())
        vm.setPlayMode(PlayMode.REPEAT_ONE)
        vm.playNext(auto = true)
        assertEquals("L3", current())
        vm.playNext()
        assertEquals("L1", current())
        vm.setPlayMode(PlayMode.SHUFFLE)
        repeat(5) {
            val before = current()
            vm.playNext()
            assertNotEquals(before, current())
        }
    }
}
