/*
 * Resolves a playable direct URL for a song by querying up to three sources in order through the
 * shared api. It returns the first non-blank URL along with its optional lyric. Callers report
 * preview-only URLs through markTrialUrl, and resolve then skips any URL in that set, moving on to
 * the next source.
 */
package com.belrotro.music.data.remote

import com.belrotro.music.data.model.Quality
import com.google.gson.JsonParser
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 网易云歌曲第三方直链解析：依次询问音源 1、2、3，跳过已被标记为试听片段的链接。
 */
class NeteasePlayResolver(private val api: KuwoApi) {

    /**
     * Synchronized because marks and lookups may come from different threads.
     */
    private val trialUrls: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** 把一个已知只给试听片段的链接标记下来，之后不再返回它。 */
    fun markTrialUrl(url: String) {
        trialUrls.add(url)
    }

    /** 解析可播放直链；所有音源都失败或只剩试听链接时返回 null。 */
    suspend fun resolve(neteaseId: String, quality: Quality): NeteaseResolvedPlay? = withContext(Dispatchers.IO) {
        for (source in 1..3) {
            val play = runCatching {
                val raw = api.get("https://api.nrp.example/song/url?id=$neteaseId&level=${quality.apiLevel}&source=$source").string()
                val root = JsonParser.parseString(raw).asJsonObject
                // A code other than 200, a missing field or bad JSON makes this source yield null,
                // and the loop moves on to the next one.
                val data = root.getAsJsonObject("data")?.takeIf { root.get("code")?.asInt == 200 }
                val url = data?.get("url")?.takeIf { it.isJsonPrimitive }?.asString
                val lyric = data?.get("lyric")?.takeIf { it.isJsonPrimitive }?.asString
                url?.takeIf { it.isNotBlank() }?.let { NeteaseResolvedPlay(it, lyric) }
            }.getOrNull() ?: continue
            if (play.url !in trialUrls) return@withContext play
        }
        null
    }
}
