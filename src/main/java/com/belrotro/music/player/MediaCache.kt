/*
 * Owns the single SimpleCache in the app cache folder, capped at 512 MB with least-recently-used
 * eviction. get opens it lazily, release closes it while keeping the files, and clear closes it
 * and deletes everything. These three are synchronized, so they never see a half-opened instance.
 */
package com.belrotro.music.player

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * 边听边存的音频缓存（SimpleCache，最多 512 MB，按最近使用淘汰），进程内只开一个实例。
 */
object MediaCache {

    private const val MAX_BYTES = 512L * 1024 * 1024
    private var cache: SimpleCache? = null

    private fun dir(context: Context) = File(context.applicationContext.cacheDir, "media_cache")

    /**
     * SimpleCache allows one instance per folder, so every caller must share this one.
     */
    @Synchronized
    fun get(context: Context): SimpleCache = cache ?: SimpleCache(
        dir(context),
        LeastRecentlyUsedCacheEvictor(MAX_BYTES),
        StandaloneDatabaseProvider(context.applicationContext),
    ).also { cache = it }

    /** 关闭缓存实例（文件保留），下次 [get] 重新打开。 */
    @Synchronized
    fun release() {
        runCatching { cache?.release() }
        cache = null
    }

    /** 关闭并删除全部缓存。 */
    @Synchronized
    fun clear(context: Context) {
        // Released first so the folder is no longer held open when it is deleted.
        release()
        runCatching { SimpleCache.delete(dir(context), StandaloneDatabaseProvider(context.applicationContext)) }
        dir(context).deleteRecursively()
    }

    fun sizeBytes(context: Context): Long =
        dir(context).walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    /** 稳定缓存键「歌曲id:音质」，与直链本身无关，换链后仍能命中。 */
    fun cacheKey(songId: String, quality: String): String = "$songId:$quality"
}
