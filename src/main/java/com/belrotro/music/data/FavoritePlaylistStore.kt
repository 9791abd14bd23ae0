/*
 * Holds favorite playlists as an ordered list plus a matching id set, both exposed as StateFlows.
 * The private set method is the single writer and keeps the two in sync. Every change except the
 * initial load is written as JSON under its own key in shared preferences.
 */
package com.belrotro.music.data

import android.content.Context
import android.content.SharedPreferences
import com.belrotro.music.data.model.Playlist
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 收藏的歌单（来自发现页）：列表（最新收藏在前）与其 id 集合，写入 SP。
 */
object FavoritePlaylistStore {

    private const val PREFS_NAME = "belrotro_settings"
    private const val KEY_PLAYLIST_FAVS = "favorite_playlists"

    private val gson = Gson()
    private var prefs: SharedPreferences? = null

    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()

    private val _ids = MutableStateFlow<Set<String>>(emptySet())
    val ids: StateFlow<Set<String>> = _ids.asStateFlow()

    fun init(context: Context) {
        // Only the first call loads; a missing or unreadable value leaves both flows empty.
        // Loading passes save = false, so nothing is rewritten.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs?.getString(KEY_PLAYLIST_FAVS, null) ?: return
        runCatching {
            val type = object : TypeToken<List<Playlist>>() {}.type
            set(gson.fromJson<List<Playlist>>(json, type) ?: emptyList(), save = false)
        }
    }

    /** 收藏 / 取消收藏，返回切换后是否已收藏。 */
    fun toggle(playlist: Playlist): Boolean {
        // Membership is decided from the id set, not by comparing playlist objects.
        val nowFav = playlist.id !in _ids.value
        if (nowFav) set(listOf(playlist) + _playlists.value) else remove(playlist.id)
        return nowFav
    }

    fun remove(playlistId: String) {
        set(_playlists.value.filter { it.id != playlistId })
    }

    /** 云端列表合并到本地：按 id 去重，本地优先。 */
    fun mergeFromCloud(cloud: List<Playlist>) {
        if (cloud.isEmpty()) return
        set((_playlists.value + cloud).distinctBy { it.id })
    }

    private fun set(list: List<Playlist>, save: Boolean = true) {
        _playlists.value = list
        _ids.value = list.mapTo(LinkedHashSet()) { it.id }
        if (save) prefs?.edit()?.putString(KEY_PLAYLIST_FAVS, gson.toJson(list))?.apply()
    }
}
