/*
 * Runs search paging, suggestions, the discover page, playlist and chart detail, and playlist
 * favouriting through MainActivity against StandInServer, checking screen text, view-model state,
 * MusicPlayer and the server's request log. waitUntil is overridden so each poll lets Compose go
 * idle before the condition is read, and waitText and waitPlaying build on it. Where a test needs
 * a changed server config or empty caches, it builds a second MainViewModel rather than reusing
 * the activity's.
 */
package com.belrotro.music.ui

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.belrotro.music.MainActivity
import com.belrotro.music.AppTest
import com.belrotro.music.data.remote.KuwoApi
import com.belrotro.music.data.remote.NetworkModule
import com.belrotro.music.data.repository.NeteaseRepository
import com.belrotro.music.player.MusicPlayer
import com.belrotro.music.ui.discover.DiscoverScreen
import com.belrotro.stub.CatalogSong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import java.net.URLDecoder
import java.time.Duration

/** 搜索分页、搜索建议、发现页、歌单 / 榜单详情播放、收藏歌单：从 MainActivity 起，连替身服务器。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class ScreensTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val vm: MainViewModel
        get() = ViewModelProvider(compose.activity, MainViewModel.factory(compose.activity))[MainViewModel::class.java]

    /**
     * Idling inside every poll lets recompositions and posted work land before done() is
     * evaluated.
     */
    override fun waitUntil(what: String, done: () -> Boolean) = super.waitUntil(what) { compose.waitForIdle(); done() }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = waitUntil(text) { shown(text) }
    private fun waitPlaying(title: String) = waitUntil("playing $title") { MusicPlayer.state.value.song?.title == title }

    @Test
    fun searchPagesAndPlaysAndBlankGivesTip() {
        // Adds 25 songs named 回声 1 to 回声 25, which all match 回声. At 20 a page, page 1 shows 回声
        // 1–20 and page 2 shows 回声 21–25, the five checked below, with no third page, so 下一页 is
        // disabled.
        server.songs += (1..25).map { CatalogSong("29${100 + it}", "99${100 + it}", "回声 $it", "测试乐手", "回声集", 120, 1, emptyList()) }
        compose.onNodeWithText("音乐").performClick()
        compose.onNodeWithContentDescription("搜索").performClick()
        // With an empty field, tapping search only raises this toast.
        waitUntil("tip") { ShadowToast.getTextOfLatestToast() == "请先输入歌曲名或歌手名" }

        compose.onNode(hasSetTextAction()).performTextInput("回声")
        compose.onNodeWithContentDescription("搜索").performClick()
        waitText("第 1 页")
        waitText("回声 1")
        compose.onNodeWithText("下一页").performClick()
        waitText("回声 21")
        compose.onNodeWithText("第 2 页").assertExists()
        compose.onNodeWithText("下一页").assertIsNotEnabled()
        assertEquals(5, vm.uiState.value.songs.size)
        compose.onNodeWithText("上一页").performClick()
        waitText("第 1 页")
        // 回到第一页直接命中缓存，不再请求
        assertEquals(2, server.requests.count { it.startsWith("/www.kuwo.cn/api/search") })

        compose.onNodeWithText("回声 2").performClick()
        waitPlaying("回声 2")
    }

    @Test
    fun suggestionPickSearchesItAndDisabledSearchBlocksSuggestions() {
        compose.onNodeWithText("音乐").performClick()
        waitUntil("config") { vm.appConfig.value != null }
        compose.onNode(hasSetTextAction()).performTextInput("晚风")
        // Typing alone asks for suggestions: 晚风 matches 晚风吹过 by title and 旧车站 by its album 晚风.
        waitText("猜你想搜")
        waitText("晚风吹过")
        waitText("旧车站")
        compose.onNodeWithText("晚风吹过").performClick()
        waitUntil("results") { vm.uiState.value.songs.isNotEmpty() }
        // The picked suggestion becomes "title artist", and since every token must appear in the
        // song, only 晚风吹过 matches it.
        assertEquals("晚风吹过 林夏", vm.uiState.value.keyword)
        assertEquals(listOf("晚风吹过"), vm.uiState.value.songs.map { it.title })
        assertFalse(shown("猜你想搜"))

        // search_enabled=0：输入不再请求建议
        server.config["search_enabled"] = "0"
        val other = ViewModelProvider(ViewModelStore(), MainViewModel.factory(compose.activity))[MainViewModel::class.java]
        waitUntil("config off") { other.appConfig.value?.isSearchEnabled == false }
        val asked = server.requests.count { it.contains("/suggest/") }
        other.onKeywordChange("晚风")
        // Lets about a second of main-looper time pass, so any delayed suggestion work would have
        // run by now.
        repeat(10) { Thread.sleep(1); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertEquals(SuggestUiState(), other.suggest.value)
        // The suggestion state stays at its default, and no new /suggest/ request reached the
        // server.
        assertEquals(asked, server.requests.count { it.contains("/suggest/") })
    }

    @Test
    fun discoverShowsThreeBlocksAndErrorWithRetry() {
        // 夏夜私享 is the first recommend playlist and 飙升榜 the chart name in Catalog.
        waitText("夏夜私享 · 温柔华语")
        waitText("飙升榜")
        compose.onNodeWithText("每日推荐").assertExists()
        compose.onNodeWithText("热歌榜").assertExists()
        // 华语热歌 is a hot playlist further down, so the first scrollable is scrolled to it before
        // checking 热门歌单.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("华语热歌"))
        compose.onNodeWithText("热门歌单").assertExists()

        // 列表有十分钟缓存：换一个冷缓存的仓库，整页三块都取不到时给出错误与重试
        server.failingHosts += "music.163.com"
        val api = Retrofit.Builder().baseUrl("https://www.kuwo.cn/").client(NetworkModule.okHttpClient).build()
            .create(KuwoApi::class.java)
        // Only the NetEase repository is new; the Kuwo repository and resolver come from
        // NetworkModule.
        val cold = MainViewModel(NetworkModule.repository, NeteaseRepository(api), NetworkModule.neteasePlayResolver, compose.activity)
        // The activity shows just DiscoverScreen for the new model, with no-op callbacks.
        compose.activity.setContent { DiscoverScreen(cold, {}, {}) }
        waitText("推荐歌单加载失败")
        // Once the host answers again, 重试 reloads and the error text must be gone.
        server.failingHosts.clear()
        compose.onNodeWithText("重试").performClick()
        waitText("夏夜私享 · 温柔华语")
        assertFalse(shown("推荐歌单加载失败"))
    }

    @Test
    fun playlistAndChartDetailPlaySongs() {
        waitText("夏夜私享 · 温柔华语")
        compose.onNodeWithText("夏夜私享 · 温柔华语").performClick()
        waitText("蝉鸣")
        // Playlist 3001 lists five songs, and its 128_000 plays show as 12万, cut to whole 万.
        compose.onNodeWithText("5 首 · 12万次播放").assertExists()
        compose.onNodeWithText("蝉鸣").performClick()
        waitPlaying("蝉鸣")
        // 2001002 is 蝉鸣's NetEase id in Catalog; its Kuwo rid is 880102.
        assertEquals("2001002", MusicPlayer.state.value.song?.neteaseId)

        compose.onNodeWithContentDescription("返回").performClick()
        waitText("飙升榜")
        compose.onNodeWithText("飙升榜").performClick()
        // The chart orders by plays, so 海岸线 (1_560_000) comes first.
        waitText("海岸线")
        compose.onNodeWithText("热歌榜").assertExists()
        // 网易云未给封面的歌（灯塔）由酷我搜索补上
        waitUntil("backfilled cover") {
            // 灯塔 (2001006) has neteaseCover false, so the chart sends an empty picurl. The Kuwo
            // search hit then supplies /cover/2001006.png.
            vm.playlistDetail.value.songs.first { it.title == "灯塔" }.artwork == "${server.baseUrl}/cover/2001006.png"
        }
        // The logged query is percent-encoded, so it is decoded before looking for 灯塔.
        assertTrue(server.requests.any { it.startsWith("/www.kuwo.cn/api/search") && "灯塔" in URLDecoder.decode(it, "UTF-8") })
        compose.onNodeWithText("海岸线").performClick()
        waitPlaying("海岸线")
    }

    @Test
    fun heartOnCardAddsFavoritePlaylist() {
        waitText("夏夜私享 · 温柔华语")
        // Clears favourite playlists so the heart tapped next creates the only one.
        vm.favoritePlaylistIds.value.forEach { vm.removeFavoritePlaylist(it) }
        waitUntil("no favourites") { vm.favoritePlaylistIds.value.isEmpty() }
        // The first 收藏 heart belongs to the first card, 夏夜私享 · 温柔华语.
        compose.onAllNodesWithContentDescription("收藏").onFirst().performClick()
        waitUntil("favourite") { vm.favoritePlaylistIds.value.isNotEmpty() }
        assertEquals(listOf("夏夜私享 · 温柔华语"), vm.favoritePlaylists.value.map { it.name })
        compose.onNodeWithContentDescription("取消收藏").assertExists()
    }
}
