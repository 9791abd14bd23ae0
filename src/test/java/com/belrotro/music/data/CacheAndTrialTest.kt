package com.belrotro.music.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.media3.common.Player
import com.belrotro.music.data.model.Song
import com.belrotro.music.player.MediaCache
import com.belrotro.music.player.MusicPlayer
import com.belrotro.music.ui.PlayMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Listen cache and prefetch, trial-clip recovery. */
@RunWith(RobolectricTestRunner::class)
class CacheAndTrialTest : DataTestBase() {

    @Test
    fun playedAndPrefetchedSongsAreCachedUnderSongAndQuality() {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A connected Wi-Fi network is set as the active network before the ViewModel is created,
        // so the app sees Wi-Fi from the start of the test.
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        val vm = newVm()
        vm.setPlayMode(PlayMode.SEQUENCE)
        search(vm, "晚风")
        // 播放最后一首：顺序播放到末尾即停，下一首（绕回第一首）只被预缓
        vm.playSearchSong(1)
        val cache = { MediaCache.get(ctx) }
        // The played song (index 1) must hold 201 * 8000 + 44 = 1,608,044 bytes, and the
        // prefetched first result exactly 1L shl 20 = 1,048,576 bytes. The value 1L shl 30 is only
        // a range end large enough to cover either song.
        waitUntil { cache().getCachedBytes("880104:HIGH", 0, 1L shl 30) == 201 * 8000L + 44 && cache().getCachedBytes("880103:HIGH", 0, 1L shl 30) == 1L shl 20 }

        // 音频地址失效后再播一遍：整首从缓存读出
        server.failingHosts += "audio"
        // Audio requests are counted before the replay, so the last assert can show that playing
        // the song again made no new request.
        val asked = server.requests.count { it.startsWith("/audio/") }
        var ended = 0
        // The listener counts STATE_ENDED transitions, so the replay must reach the end exactly
        // once while the audio host is failing.
        MusicPlayer.player!!.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) ended++ }
        })
        vm.playSearchSong(1)
        waitUntil { ended == 1 }
        assertNull(MusicPlayer.player!!.playerError)
        assertEquals(asked, server.requests.count { it.startsWith("/audio/") })
    }

    @Test
    fun trialClipIsReResolvedThenSkipped() {
        val vm = newVm()
        vm.setPlayMode(PlayMode.SEQUENCE)
        val queue = listOf("2001003" to "晚风吹过", "2001007" to "潮汐", "2001004" to "旧车站")
            .map { (id, title) -> Song(id, title, "", "", neteaseId = id) }
        vm.playLocalSong(queue, 0)
        // Waiting for the third song's request first shows that the queue got past both trial
        // clips; only then does the test wait for the end state.
        waitUntil { server.requests.any { it.startsWith("/audio/2001004") } }
        waitUntil { MusicPlayer.player!!.playbackState == Player.STATE_ENDED }
        // distinct() removes repeated fetches of the same URL. The expected order shows that the
        // first song recovers on source 2, the second song is a trial on both sources and is
        // skipped, and the third song is full on source 1.
        assertEquals(
            listOf(
                "/audio/2001003?level=exhigh&source=1&trial=1", "/audio/2001003?level=exhigh&source=2",
                "/audio/2001007?level=exhigh&source=1&trial=1", "/audio/2001007?level=exhigh&source=2&trial=1",
                "/audio/2001004?level=exhigh&source=1",
            ),
            server.requests.filter { it.startsWith("/audio/") }.distinct(),
        )
    }
}
