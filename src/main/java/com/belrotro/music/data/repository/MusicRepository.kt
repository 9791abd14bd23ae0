/*
 * Wraps the catalogue's JSON endpoints. Every call goes through getData, which checks the code
 * field and returns the data object, and the str helper reads non-blank primitive fields. Search
 * results are kept in an access-ordered cache that cachedSearch reads and search fills after each
 * successful call. Network work runs on the IO dispatcher.
 */
package com.belrotro.music.data.repository

import com.belrotro.music.data.model.Quality
import com.belrotro.music.data.model.SearchPage
import com.belrotro.music.data.model.Song
import com.belrotro.music.data.model.SongDetail
import com.belrotro.music.data.remote.KuwoApi
import com.belrotro.music.data.remote.NeteaseParser
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 酷我曲库：搜索（带内存缓存）、播放直链、详情（歌词 + 封面）。
 */
class MusicRepository(private val api: KuwoApi) {

    private companion object {
        const val PAGE_SIZE = 20
        const val HOST = "https://www.kuwo.cn"
    }

    /**
     * Access order plus removeEldestEntry make this an LRU map of at most 30 pages, keyed by raw
     * keyword and page. The map itself is not thread-safe, so every use locks it.
     */
    private val searchCache = object : LinkedHashMap<String, SearchPage>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SearchPage>) = size > 30
    }

    /** 预热：提前建立到曲库域名的连接，失败忽略。 */
    suspend fun warmUp() {
        withContext(Dispatchers.IO) { runCatching { api.get("$HOST/").close() } }
    }

    /** 已缓存的搜索结果，没有返回 null。 */
    fun cachedSearch(keyword: String, page: Int): SearchPage? =
        synchronized(searchCache) { searchCache["$keyword|$page"] }

    /** 按关键字搜索第 [page] 页（从 1 开始），失败抛出异常。 */
    suspend fun search(keyword: String, page: Int): SearchPage = withContext(Dispatchers.IO) {
        val data = getData("$HOST/api/search?key=${URLEncoder.encode(keyword, "UTF-8")}&pn=$page&rn=$PAGE_SIZE")
        val songs = data.getAsJsonArray("list")?.mapNotNull { el ->
            val o = el.asJsonObject
            // Entries without an id are dropped; missing text fields become empty strings.
            val rid = o.str("rid") ?: return@mapNotNull null
            Song(rid, o.str("name").orEmpty(), o.str("artist").orEmpty(), o.str("album").orEmpty(), o.str("pic"))
        }.orEmpty()
        val total = data.str("total")?.toLongOrNull() ?: 0L
        // A page is the last one when page × 20 reaches total. With total 45, page 2 gives 40
        // (more pages) and page 3 gives 60 (end). A missing total counts as 0, so any result is
        // treated as the last page.
        SearchPage(songs, page.toLong() * PAGE_SIZE >= total)
            .also { synchronized(searchCache) { searchCache["$keyword|$page"] = it } }
    }

    /** 解析播放直链，失败返回 null。 */
    suspend fun resolvePlayUrl(id: String, quality: Quality): String? = withContext(Dispatchers.IO) {
        // Any failure, including a non-200 code or a missing url, yields null instead of throwing.
        runCatching { getData("$HOST/api/url?rid=$id&br=${quality.apiLevel}").str("url") }.getOrNull()
    }

    /** 歌曲详情：LRC 歌词与封面，失败抛出异常。 */
    suspend fun songDetail(id: String): SongDetail = withContext(Dispatchers.IO) {
        val data = getData("$HOST/api/song?rid=$id")
        // The LRC text is wrapped the way NetEase replies so the same LRC parser reads it.
        val lrc = JsonObject().apply { add("lrc", JsonObject().apply { addProperty("lyric", data.str("lrc").orEmpty()) }) }
        SongDetail(NeteaseParser.parseLyric(lrc.toString()), data.str("pic"))
    }

    private suspend fun getData(url: String): JsonObject {
        val root = JsonParser.parseString(api.get(url).string()).asJsonObject
        val code = root.str("code")
        // The code is compared as text, which matches whether 200 arrives as a JSON number or a
        // string.
        if (code != "200") throw IllegalStateException("曲库接口返回错误：$code")
        return root.getAsJsonObject("data") ?: throw IllegalStateException("曲库接口无数据")
    }

    private fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
}
