/*
 * Builds a one-off OkHttp client and request for the resolved URL, then streams the response body
 * into a file named after the song and quality. It records that file's path in DownloadsStore. Any
 * exception thrown inside runCatching, including network and file errors, becomes false.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.DownloadsStore
import com.belrotro.music.data.model.Quality
import com.belrotro.music.data.model.Song

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a resolved song stream into the downloads folder and records it in [DownloadsStore].
 * Returns false on failure.
 */
internal class DownloadTask(
  private val resolved: String?,
  private val model: MainViewModel,
  private val song: Song,
  private val quality: Quality,
) {
  suspend operator fun invoke(): Boolean = runCatching {
    // A null URL returns false before any client is built.
    val url = resolved ?: return@runCatching false
    val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    val req = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36").build()
    // The name follows the pattern songId_apiLevel.fileExtension, so each quality of a song gets
    // its own file, and downloading the same pair again overwrites it.
    val file = File(DownloadsStore.downloadDir(model.appContext), "${song.id}_${quality.apiLevel}.${quality.fileExtension}")
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) return@runCatching false
      resp.body?.byteStream()?.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
      DownloadsStore.add(song, quality.apiLevel, file.absolutePath)
      true
    }
  }.getOrDefault(false)
}
