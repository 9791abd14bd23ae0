/*
 * Keeps the user's playlists in memory as an observable StateFlow and persists the whole list as
 * one Gson JSON string in SharedPreferences. init must run first: it opens the preferences once
 * and loads them, and before that every mutation still updates the flow but save writes nothing
 * because prefs is null. Each mutation replaces the list with a new instance so collectors receive
 * it, then rewrites the full JSON. Playlists are matched by id, and songs inside a playlist by
 * song id.
 */
package com.belrotro.music.data

import android.content.Context
import android.content.SharedPreferences
import com.belrotro.music.data.model.Song
import com.belrotro.music.data.model.UserPlaylist
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 多歌单：[createPlaylist]/[renamePlaylist]/[deletePlaylist]/[addSong]/[removeSong] 更新内存并写入 SP。
 */
object PlaylistStore {

    /**
     * The same preferences file is used by RecentStore, which stores under its own key.
     */
    private const val PREFS_NAME = "belrotro_settings"
    private const val KEY_PLAYLISTS = "user_playlists"
    private const val DEFAULT_PLAYLIST_ID = "pl_default"

    private val gson = Gson()
    /**
     * Null until init runs; this null check makes init run only once and turns save into a no-op
     * before it.
     */
    private var prefs: SharedPreferences? = null
    private val _playlists = MutableStateFlow<List<UserPlaylist>>(emptyList())
    val playlists: StateFlow<List<UserPlaylist>> = _playlists.asStateFlow()

    fun init(context: Context) {
        // Repeated init calls stop here, so in-memory changes are never replaced by a second load.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        load()
    }

    private fun load() {
        val json = prefs?.getString(KEY_PLAYLISTS, null)
        // Only a missing or blank value seeds the default playlist; stored JSON that fails to
        // parse yields an empty list instead, and is left stored rather than overwritten.
        val list = if (!json.isNullOrBlank()) {
            runCatching {
                val type = object : TypeToken<List<UserPlaylist>>() {}.type
                gson.fromJson<List<UserPlaylist>>(json, type)
            }.getOrElse { return }
        } else {
            listOf(UserPlaylist(id = DEFAULT_PLAYLIST_ID, name = "默认收藏", songs = emptyList()))
        }
        _playlists.value = list
        // Saving here writes the seeded default playlist, so the key exists from then on and the
        // default is not seeded again.
        save()
    }

    fun createPlaylist(name: String): UserPlaylist {
        val safe = name.trim().ifEmpty { "新建歌单" }
        // The id joins the current millisecond time with the list size, so with three playlists it
        // ends in _3.
        val id = "pl_${System.currentTimeMillis()}_${_playlists.value.size}"
        val p = UserPlaylist(id = id, name = safe, songs = emptyList())
        _playlists.value = _playlists.value + p
        save()
        return p
    }

    fun renamePlaylist(playlistId: String, name: String) {
        // A name that is blank after trimming leaves the playlist unchanged instead of falling
        // back to a default name as createPlaylist does.
        val safe = name.trim().ifEmpty { return }
        val idx = _playlists.value.indexOfFirst { it.id == playlistId }
        if (idx < 0) return
        val p = _playlists.value[idx]
        // A new list is built because StateFlow compares values by equality, so changing the
        // existing list in place and reassigning it would not emit.
        _playlists.value = _playlists.value.toMutableList().also {
            it[idx] = p.copy(name = safe)
        }
        save()
    }

    fun deletePlaylist(playlistId: String) {
        // An unknown id leaves the contents unchanged but still saves; the default playlist can be
        // deleted like any other.
        _playlists.value = _playlists.value.filter { it.id != playlistId }
        save()
    }

    /**
     * Returns true only when the song was appended; a null song, an unknown playlist or a song id
     * already present give false.
     */
    fun addSong(playlistId: String, song: Song?): Boolean {
        if (song == null) return false
        val idx = _playlists.value.indexOfFirst { it.id == playlistId }
        if (idx < 0) return false
        val p = _playlists.value[idx]
        if (p.songs.any { it.id == song.id }) return false
        val updated = p.copy(songs = p.songs + song)
        _playlists.value = _playlists.value.toMutableList().also { it[idx] = updated }
        save()
        return true
    }

    fun removeSong(playlistId: String, songId: String) {
        val idx = _playlists.value.indexOfFirst { it.id == playlistId }
        if (idx < 0) return
        val p = _playlists.value[idx]
        _playlists.value = _playlists.value.toMutableList().also {
            it[idx] = p.copy(songs = p.songs.filter { s -> s.id != songId })
        }
        save()
    }

    private fun save() {
        prefs?.edit()?.putString(KEY_PLAYLISTS, gson.toJson(_playlists.value))?.apply()
    }

    /** 用云端拉取的歌单合并本地：按 id 去重，云端有而本地没的并入。 */
    fun mergeFromCloud(cloudPlaylists: List<UserPlaylist>) {
        if (cloudPlaylists.isEmpty()) return
        // On an id clash the local playlist is kept and the cloud copy, including its songs, is
        // dropped.
        val localIds = _playlists.value.map { it.id }.toSet()
        val merged = _playlists.value + cloudPlaylists.filter { it.id !in localIds }
        // distinctBy also removes repeated ids within the cloud list itself, keeping the first
        // one.
        _playlists.value = merged.distinctBy { it.id }
        save()
    }
}
