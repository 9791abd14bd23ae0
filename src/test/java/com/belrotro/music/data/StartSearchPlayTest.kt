package com.belrotro.music.data

import androidx.media3.common.Player
import com.belrotro.music.data.model.Song
import com.belrotro.music.player.MusicPlayer
import com.belrotro.music.ui.PlayMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start-up, notice and update rules, play, and the play-mode rule. */
@RunWith(RobolectricTestRunner::class)
class StartSearchPlayTest : DataTestBase() {

    @Test
    fun startUpReadsConfigAnnouncementsAndSayingEachMinute() {
        // The saying host is failed before the ViewModel starts, and is cleared later so that a
        // following refresh can reach it.
        server.failingHosts += "api.yujn.cn"
        // 读不出的歌单数据留在原处，不被空列表覆盖
        prefs.edit().putString("user_playlists", "[{\"id\":").commit()
        val vm = newVm()
        assertEquals("[{\"id\":", prefs.getString("user_playlists", null))
        // One ViewModel start-up must send exactly one launch report.
        assertEquals(1, server.reportCount("launch"))
        // 一言接口失败时回退到后台最新的一句
        assertEquals("凡是过往，皆为序章。", vm.saying.value!!.content)
        server.failingHosts.clear()
        // The wait ends once a saying with a non-empty source arrives; its content must come from
        // the server's list of sayings.
        waitUntil { vm.saying.value!!.source.isNotEmpty() }
        assertTrue(vm.saying.value!!.content in server.sayings.map { it.content })
    }

    @Test
    fun noticeCountAndUpdateVersionRules() {
        prefs.edit().remove("notice_shown_count").commit()
        server.config += mapOf("notice" to "今晚维护", "notice_times" to "2", "latest_version" to "1.23.10", "download_url" to "https://dl/apk")
        // Three start-ups with notice_times set to 2 give the notice twice and then not again,
        // because the shown count is kept in prefs and was removed above.
        val vms = List(3) { newVm() }
        assertEquals(listOf(true, true, false), vms.map { it.noticeDialog.value != null })
        // 逐段按数字比较：1.23.10 比 1.23.5 新
        assertEquals("1.23.10" to "https://dl/apk", vms[0].updateDialog.value)
        server.config["latest_version"] = "1.23.5.0"
        assertNull(newVm().updateDialog.value)
    }

    @Test
    fun playSearchSongPlaysResolvedStreamAndRecordsIt() {
        val vm = newVm()
        search(vm, "旧车站")
        val song = vm.uiState.value.songs.single()
        vm.playSearchSong(0)
        waitUntil { MusicPlayer.currentMediaId() == song.id && vm.lyrics.value.isNotEmpty() && server.playReports.isNotEmpty() }
        val player = MusicPlayer.player!!
        // The stream handed to the player is the server's audio path with only level=exhigh, with
        // no source or trial parameter.
        assertEquals("${server.baseUrl}/audio/2001004?level=exhigh", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        waitUntil { player.playbackState == Player.STATE_ENDED }
        assertNull(player.playerError)
        // 201_000 ms is the duration MusicPlayer recorded when this stream ended.
        assertEquals(201_000L, MusicPlayer.lastEndedDurationMs)
        assertEquals(song, RecentStore.recents.value.first())
        assertEquals(listOf("880104"), server.playReports)
        assertEquals("旧车站的时钟停了", vm.lyrics.value.first().text)
        // 界面关闭（ViewModel 清除）后，通知栏的「下一首」仍在后台接着播
        clearViewModels()
        // The next-song callback stays set on MusicPlayer after the ViewModel is cleared. A second
        // play report and a READY player show that it started another song.
        MusicPlayer.onNextRequested!!.invoke()
        waitUntil { server.playReports.size == 2 && player.playbackState == Player.STATE_READY }
    }

    @Test
    fun playModeDecidesNextAndPrev() {
        val vm = newVm()
        val songs = (1..3).map { Song("L$it", "本地$it", "我", "专辑", localUri = "/sdcard/Music/$it.wav") }
        fun current() = vm.playerState.value.song?.id
        vm.setPlayMode(PlayMode.SEQUENCE)
        // Starting at index 2 (L3) in SEQUENCE mode, an automatic next at the end stays on L3, a
        // manual next wraps to L1, and prev wraps back to L3.
        vm.playLocalSong(songs, 2)
        vm.playNext(auto = true)
        assertEquals("L3", current())
        vm.playNext()
        assertEquals("L1", current())
        vm.playPrev()
        assertEquals("L3", current())
        // REPEAT_ONE holds the song only on an automatic advance; a manual next still moves on to
        // L1.
        vm.setPlayMode(PlayMode.REPEAT_ONE)
        vm.playNext(auto = true)
        assertEquals("L3", current())
        vm.playNext()
        assertEquals("L1", current())
        vm.setPlayMode(PlayMode.SHUFFLE)
        // Over five steps, SHUFFLE never picks the song that is already playing.
        repeat(5) {
            val before = current()
            vm.playNext()
            assertNotEquals(before, current())
        }
    }
}
