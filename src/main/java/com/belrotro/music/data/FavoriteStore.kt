/*
 * Stores liked songs as a newest-first list plus an id set for quick lookups. The private set
 * method updates both flows together and then saves JSON to shared preferences. toggle and
 * mergeFromCloud are the public writers, and init loads the saved list once without writing it
 * back.
 */
package com.belrotro.music.data

import android.content.Context
import android.content.SharedPreferences
import com.belrotro.music.data.model.Song
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 我的喜欢：歌曲列表（最新喜欢的在前）与其 id 集合，写入 SP。
 */
object FavoriteStore {

    private const val PREFS_NAME = "belrotro_settings"
    private const val KEY_FAVORITES = "favorite_songs"

    private val gson = Gson()
    private var prefs: SharedPreferences? = null

    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs.asStateFlow()

    private val _favoriteIds = MutableStateFlow<Set<String>>(emptySet())
    val favoriteIds: StateFlow<Set<String>> = _favoriteIds.asStateFlow()

    fun init(context: Context) {
        // Later calls return at once; a missing or unreadable value leaves both flows empty.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs?.getString(KEY_FAVORITES, null) ?: return
        runCatching {
            val type = object : TypeToken<List<Song>>() {}.type
            set(gson.fromJson<List<Song>>(json, type) ?: emptyList(), save = false)
        }
    }

    /**
     * A null id is never a favorite, so callers can pass the id of a song that may be absent.
     */
    fun isFavorite(songId: String?): Boolean = songId != null && songId in _favoriteIds.value

    /** 切换喜欢状态，返回切换后的状态；song 为 null 时不变并返回 false。 */
    fun toggle(song: Song?): Boolean {
        if (song == null) return false
        val nowFav = !isFavorite(song.id)
        set(if (nowFav) listOf(song) + _songs.value else _songs.value.filter { it.id != song.id })
        return nowFav
    }

    /** 云端列表合并到本地：本地已有的 id 保留本地，云端独有的追加在后。 */
    fun mergeFromCloud(cloud: List<Song>) {
        if (cloud.isEmpty()) return
        set((_songs.value + cloud).distinctBy { it.id })
    }

    private fun set(list: List<Song>, save: Boolean = true) {
        _songs.value = list
        // A LinkedHashSet keeps the ids in list order.
        _favoriteIds.value = list.mapTo(LinkedHashSet()) { it.id }
        if (save) prefs?.edit()?.putString(KEY_FAVORITES, gson.toJson(list))?.apply()
    }
}
