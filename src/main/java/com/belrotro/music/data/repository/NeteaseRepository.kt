/*
 * Fetches playlist, chart, comment, suggestion, search and lyric data through the injected
 * KuwoApi's get call, reads each response body as a string and hands it to NeteaseParser. Network
 * work runs on Dispatchers.IO. Recommended playlists, hot playlists and search suggestions share
 * one time-limited map keyed by method and arguments. Playlist details use their own map keyed by
 * id. Both maps expire entries after ten minutes and drop the oldest-stamped entry once they grow
 * past their size limit. lyricByKeyword builds on the search and lyric calls, ranking search hits
 * before trying their lyrics in order.
 */
package com.belrotro.music.data.repository

import com.belrotro.music.data.model.LyricLine
import com.belrotro.music.data.model.MusicChart
import com.belrotro.music.data.model.NeteaseComment
import com.belrotro.music.data.model.NeteaseSong
import com.belrotro.music.data.model.Playlist
import com.belrotro.music.data.model.SongSuggestion
import com.belrotro.music.data.remote.CommentsPage
import com.belrotro.music.data.remote.KuwoApi
import com.belrotro.music.data.remote.NeteaseParser
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 网易云接口调用层：接口地址集中放在这里，解析交给 [NeteaseParser]，
 * 读接口带内存缓存，歌词搜索并加入"纯音乐/伴奏/翻唱"等候选惩罚。
 */
class NeteaseRepository(private val api: KuwoApi) {

    private companion object {
        /**
         * Already percent-encoded, so it goes into the hot-playlist query as is, without
         * urlEncode.
         */
        const val URL_CAT = "%E5%85%A8%E9%83%A8"

        /** 候选标题出现这些词时强烈降权，减少搜到纯音乐/翻唱版的概率 */
        val COVER_MARKERS =
            listOf("原唱", "翻唱", "女声", "男声", "伴奏", "纯音乐", "dj", "remix", "钢琴", "吉他", "cover", "片段", "抖音", "铃声")
    }

    private val cacheTtlMs = 10 * 60_000L

    private data class CachedPlaylistDetail(val ts: Long, val data: Pair<Playlist, List<NeteaseSong>>)

    private val detailCache = LinkedHashMap<String, CachedPlaylistDetail>()
    /**
     * Each value is stored untyped with its write time, so one map can hold lists of different
     * element types; cachedList casts them back.
     */
    private val listCache = LinkedHashMap<String, Pair<Long, Any?>>()

    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> cachedList(key: String, loader: suspend () -> T): T {
        val now = System.currentTimeMillis()
        /**
         * An entry younger than the TTL is returned without loading. An older entry stays in the
         * map until the reload overwrites it.
         */
        synchronized(listCache) {
            listCache[key]?.let { (ts, value) ->
                if (now - ts < cacheTtlMs) return value as T
            }
        }
        /**
         * The loader runs outside the lock, so two callers that miss the same key at once can both
         * load, and the later write wins.
         */
        val result = loader()
        synchronized(listCache) {
            // Eviction runs before the insert and only when size exceeds 20, so the map can reach
            // 21 entries; the entry with the smallest stored time is the one removed.
            if (listCache.size > 20) listCache.entries.minByOrNull { it.value.first }?.let { listCache.remove(it.key) }
            listCache[key] = System.currentTimeMillis() to result
        }
        return result
    }

    /** 推荐歌单 */
    suspend fun recommend(limit: Int = 20): List<Playlist> = cachedList("recommend|$limit") {
        withContext(Dispatchers.IO) {
            val json = api.get("https://music.163.com/api/personalized/playlist?limit=$limit").string()
            NeteaseParser.parseRecommend(json)
        }
    }

    /** 热门歌单 */
    suspend fun hot(limit: Int = 20): List<Playlist> = cachedList("hot|$limit") {
        withContext(Dispatchers.IO) {
            val json = api.get("https://music.163.com/api/playlist/list?cat=$URL_CAT&order=hot&limit=$limit").string()
            NeteaseParser.parseHot(json)
        }
    }

    /** 歌单详情（含歌曲列表，缓存10分钟） */
    suspend fun detail(id: String): Pair<Playlist, List<NeteaseSong>> {
        val now = System.currentTimeMillis()
        synchronized(detailCache) {
            detailCache[id]?.let { if (now - it.ts < cacheTtlMs) return it.data }
        }
        val result = withContext(Dispatchers.IO) {
            val json = api.get("https://music.163.com/api/playlist/detail?id=$id").string()
            NeteaseParser.parseDetail(json)
        }
        synchronized(detailCache) {
            // Same scheme with a limit of 30: at 31 entries the oldest is removed before the new
            // one is added, leaving 31.
            if (detailCache.size > 30) detailCache.entries.minByOrNull { it.value.ts }?.let { detailCache.remove(it.key) }
            detailCache[id] = CachedPlaylistDetail(System.currentTimeMillis(), result)
        }
        return result
    }

    /** 音乐排行榜（解析不出榜单时抛出异常） */
    suspend fun musicChart(): MusicChart = withContext(Dispatchers.IO) {
        // A null parse result becomes an exception, so callers get either a chart or a failure.
        NeteaseParser.parseMusicChart(api.get("https://node.api.xfabe.com/api/wangyi/musicChart").string())
            ?: throw IllegalStateException("热歌榜解析失败")
    }

    /** 歌曲评论（可分页） */
    suspend fun comments(songId: String, limit: Int = 50, offset: Int = 0): CommentsPage = withContext(Dispatchers.IO) {
        val json = api.get("https://music.163.com/api/v1/resource/comments/R_SO_4_$songId?limit=$limit&offset=$offset").string()
        NeteaseParser.parseCommentsPage(json, limit)
    }

    /** 最新评论第一页（按时间倒序），失败返回 null */
    suspend fun latestComments(songId: String, limit: Int = 20): CommentsPage? = withContext(Dispatchers.IO) {
        // Unlike comments, any network or parse failure here is swallowed and returned as null.
        runCatching {
            val json = api.get("https://music.163.com/api/v1/resource/comments/R_SO_4_$songId?limit=$limit&offset=0&sort=new").string()
            NeteaseParser.parseCommentsPage(json, limit)
        }.getOrNull()
    }

    /** 热门评论 */
    suspend fun hotComments(songId: String, limit: Int = 100): List<NeteaseComment> = withContext(Dispatchers.IO) {
        val json = api.get("https://music.163.com/api/v1/resource/hotcomments/R_SO_4_$songId?limit=$limit&offset=0").string()
        NeteaseParser.parseHotComments(json)
    }

    /** 搜索建议（联想） */
    suspend fun suggest(keyword: String, limit: Int = 8): List<SongSuggestion> {
        val kw = keyword.trim()
        // Blank input returns before the cache or the network is touched.
        if (kw.isEmpty()) return emptyList()
        // The key uses the trimmed, lowercased keyword, so "Abc " and "abc" share one cached
        // result, while the request sends the trimmed text in its original case.
        val key = "suggest|${kw.lowercase()}|$limit"
        return cachedList(key) {
            withContext(Dispatchers.IO) {
                val json = api.get("https://music.163.com/api/search/suggest/web?limit=$limit&s=${urlEncode(kw)}").string()
                NeteaseParser.parseSuggestions(json)
            }
        }
    }

    /** 搜索歌名拿歌曲 id（取第一首） */
    suspend fun searchSongId(keyword: String): String? = withContext(Dispatchers.IO) {
        NeteaseParser.parseSearchSongId(api.get("https://music.163.com/api/search/get/web?s=${urlEncode(keyword)}&type=1&limit=1").string())
    }

    /** 网易云歌词：优先逐字（YRC），没有再退普通 LRC。*/
    suspend fun lyric(songId: String): List<LyricLine> = withContext(Dispatchers.IO) {
        val json = api.get("https://music.163.com/api/song/lyric?id=$songId&lv=-1&kv=0&tv=0&yv=1").string()
        // If YRC parsing throws or yields no lines, the same response is parsed as plain LRC
        // instead.
        runCatching { NeteaseParser.parseYrc(json) }.getOrNull()?.ifEmpty { null }
            ?: NeteaseParser.parseLyric(json)
    }


    /**
     * 按标题和歌手重新搜一遍，多搜几首，给每首打分，
     * 从"最像原版"的候选开始逐个拿歌词。
     */
    suspend fun lyricByKeyword(title: String, artist: String): List<LyricLine> = withContext(Dispatchers.IO) {
        if (title.isBlank()) return@withContext emptyList()
        // Only the artist text before the first slash is searched, so "A/B" gives the query "Title
        // A"; a blank artist leaves just the title.
        val query = listOf(title, artist.substringBefore('/')).filter { it.isNotBlank() }.joinToString(" ")
        val json = api.get("https://music.163.com/api/search/get/web?s=${urlEncode(query)}&type=1&limit=8").string()
        val candidates = NeteaseParser.parseSearchSongs(json)
        if (candidates.isEmpty()) return@withContext emptyList()

        val want = normalize(title)
        val wantArtist = normalize(artist)
        // 打分：标题匹配度 + 艺人匹配 - 伴奏/翻唱等候选关键字惩罚
        val best = candidates.sortedByDescending { hit ->
            val hitTitle = normalize(hit.name)
            val hitArtist = normalize(hit.artist)
            var s = 0
            // An exact normalized title scores 6 and containment in either direction scores 3. For
            // example, want "hello" against hit "hellolive" scores 3, plus 4 for an artist match,
            // minus 5 if the title contains a cover marker, for a total of 2.
            s += when {
                hitTitle == want -> 6
                hitTitle.contains(want) || want.contains(hitTitle) -> 3
                else -> 0
            }
            if (wantArtist.isNotBlank() && hitArtist.contains(wantArtist)) s += 4
            if (COVER_MARKERS.any { hitTitle.contains(it) }) s -= 5
            s
        }
        // sortedByDescending is stable, so candidates with equal scores keep their search order.
        for (hit in best) {
            // Titles with the accompaniment or instrumental markers are skipped outright instead
            // of only being ranked down.
            if (hit.name.contains("伴奏") || hit.name.contains("纯音乐")) continue
            // A failed lyric fetch for one candidate is ignored and the next candidate is tried;
            // the first non-empty result is returned.
            val lyrics = runCatching { lyric(hit.id) }.getOrNull().orEmpty()
            if (lyrics.isNotEmpty()) return@withContext lyrics
        }
        emptyList()
    }

    /**
     * Lowercases the text and strips whitespace and common ASCII and full-width punctuation, so
     * "Hello - World (Live)" becomes "helloworldlive".
     */
    private fun normalize(s: String): String =
        s.lowercase().replace(Regex("[\\s\\-_/·()（）\\[\\]【】'\"!.?，,。、]"), "")

    private fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")
}
