/*
 * Keeps the downloaded-song list in memory as a StateFlow and mirrors it as JSON in shared
 * preferences. init loads the saved list once. add and remove rebuild the whole list, publish it
 * and then save it, so the flow and storage stay in step. A record is identified by song id plus
 * quality, so one song can appear once per quality.
 */
package com.belrotro.music.data

import android.content.Context
import android.content.SharedPreferences
import com.belrotro.music.data.model.Song
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 已下载歌曲：每个音质一条记录，[Song.localUri] 为本地文件路径，[Song.localQuality] 为音质（apiLevel）。
 */
object DownloadsStore {

    private const val PREFS_NAME = "belrotro_settings"
    private const val KEY_DOWNLOADS = "downloaded_songs"

    private val gson = Gson()
    private var prefs: SharedPreferences? = null

    private val _downloads = MutableStateFlow<List<Song>>(emptyList())
    val downloads: StateFlow<List<Song>> = _downloads.asStateFlow()

    fun init(context: Context) {
        // Only the first call loads; init must run before add or remove, otherwise save finds no
        // preferences and writes nothing.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs?.getString(KEY_DOWNLOADS, null) ?: return
        // Unreadable JSON is swallowed and leaves the list empty.
        runCatching {
            val type = object : TypeToken<List<Song>>() {}.type
            _downloads.value = gson.fromJson(json, type) ?: emptyList()
        }
    }

    /** 下载文件所在目录（应用私有的外部音乐目录，不可用时退回内部目录）。 */
    fun downloadDir(context: Context): File =
        (context.getExternalFilesDir("downloads") ?: File(context.filesDir, "downloads")).apply { mkdirs() }

    fun isDownloaded(songId: String, quality: String): Boolean =
        _downloads.value.any { it.id == songId && it.localQuality == quality }

    /** 记录一次下载；同一首同一音质的旧记录被替换，新记录排在最前。 */
    fun add(song: Song, quality: String, path: String) {
        val rest = _downloads.value.filterNot { it.id == song.id && it.localQuality == quality }
        _downloads.value = listOf(song.copy(localUri = path, localQuality = quality)) + rest
        save()
    }

    /** 删除下载记录及其文件；[quality] 为 null 时删除该歌曲的全部音质。 */
    fun remove(songId: String, quality: String? = null) {
        // With quality null every record of the song matches. For example, song 42 saved as
        // standard and lossless loses both records, while remove("42", "lossless") drops only the
        // lossless one.
        val (gone, kept) = _downloads.value.partition { it.id == songId && (quality == null || it.localQuality == quality) }
        if (gone.isEmpty()) return
        // File deletion failures are ignored; the record is dropped either way.
        gone.forEach { s -> s.localUri?.let { runCatching { File(it).delete() } } }
        _downloads.value = kept
        save()
    }

    private fun save() {
        prefs?.edit()?.putString(KEY_DOWNLOADS, gson.toJson(_downloads.value))?.apply()
    }
}
