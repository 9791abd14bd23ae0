/*
 * Downloads the first 1,048,576 bytes of a track into the shared media cache ahead of playback, on
 * the IO dispatcher. The data is stored under the caller's key rather than the URL, so a later
 * read with the same key finds it even if the URL has changed.
 */
package com.belrotro.music.player

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 预缓下一首：把音频开头 [PREFETCH_BYTES] 字节按缓存键写入 [MediaCache]，播放时直接命中。
 */
object AudioPrefetcher {

    private const val PREFETCH_BYTES = 1024L * 1024

    suspend fun prefetch(context: Context, url: String, key: String) = withContext(Dispatchers.IO) {
        // Failures only mean the song is fetched from the network when it plays.
        runCatching {
            val source = CacheDataSource.Factory()
                .setCache(MediaCache.get(context))
                .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
                .createDataSource()
            val spec = DataSpec.Builder().setUri(Uri.parse(url)).setKey(key).setLength(PREFETCH_BYTES).build()
            // CacheWriter.cache blocks until the range is written, which is why this runs on the
            // IO dispatcher.
            CacheWriter(source, spec, null, null).cache()
        }
    }
}
