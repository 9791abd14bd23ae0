/*
 * Keeps a newest-first history of played songs, capped at MAX_RECENT, exposed as a StateFlow and
 * saved as Gson JSON. init opens the preferences once and loads them; record moves a song to the
 * front and persists, and clear empties both memory and storage.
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

object RecentStore {

    private const val PREFS_NAME = "belrotro_settings"
    private const val KEY_RECENTS = "recent_songs"
    private const val MAX_RECENT = 50

    private val gson = Gson()
    private var prefs: SharedPreferences? = null

    private val _recents = MutableStateFlow<List<Song>>(emptyList())
    val recents: StateFlow<List<Song>> = _recents.asStateFlow()

    fun init(context: Context) {
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        load()
    }

    private fun load() {
        // With no stored value the history stays empty, and a parse failure is swallowed by
        // runCatching, leaving it unchanged.
        val json = prefs?.getString(KEY_RECENTS, null) ?: return
        runCatching {
            val type = object : TypeToken<List<Song>>() {}.type
            _recents.value = gson.fromJson(json, type) ?: emptyList()
        }
    }

    /**
     * With recents [A, B, C], recording B gives [B, A, C]; a new song on a full list of 50 drops
     * the oldest from the end.
     */
    fun record(song: Song) {
        val list = _recents.value.toMutableList()
        list.removeAll { it.id == song.id }
        list.add(0, song)
        _recents.value = list.take(MAX_RECENT)
        save()
    }

    fun clear() {
        _recents.value = emptyList()
        // The key is removed rather than set to an empty array, so the next load finds nothing and
        // keeps the empty list.
        prefs?.edit()?.remove(KEY_RECENTS)?.apply()
    }

    private fun save() {
        prefs?.edit()?.putString(KEY_RECENTS, gson.toJson(_recents.value))?.apply()
    }
}
