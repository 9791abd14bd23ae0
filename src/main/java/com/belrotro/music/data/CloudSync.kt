/*
 * Syncs favorites, user playlists and favorited playlists with the server: after login it merges
 * each fetched list into its store, then pushes all three back. Every entry point checks login
 * first, so logged-out calls make no request.
 */
package com.belrotro.music.data

import com.belrotro.music.data.remote.ServerRepository
import com.belrotro.music.data.remote.UserStore

/**
 * 统一「登录后拉取 / 操作后推送」入口。
 * 所有推送前都校验登录态，未登录不触发网络。
 */
object CloudSync {

    suspend fun syncAfterLogin() {
        if (!UserStore.isLoggedIn()) return
        // A null fetch skips that merge, but pushAll still uploads the local list.
        ServerRepository.fetchFavorites()?.let { FavoriteStore.mergeFromCloud(it) }
        ServerRepository.fetchUserPlaylists()?.let { PlaylistStore.mergeFromCloud(it) }
        ServerRepository.fetchPlaylistFavs()?.let { FavoritePlaylistStore.mergeFromCloud(it) }
        // Pushing after merging makes the server hold the merged result.
        pushAll()
    }

    suspend fun pushAll() {
        if (!UserStore.isLoggedIn()) return
        pushFavorites()
        pushPlaylists()
        pushPlaylistFavs()
    }

    suspend fun pushFavorites() {
        if (!UserStore.isLoggedIn()) return
        ServerRepository.pushFavorites(FavoriteStore.songs.value)
    }

    suspend fun pushPlaylists() {
        if (!UserStore.isLoggedIn()) return
        ServerRepository.pushUserPlaylists(PlaylistStore.playlists.value)
    }

    suspend fun pushPlaylistFavs() {
        if (!UserStore.isLoggedIn()) return
        ServerRepository.pushPlaylistFavs(FavoritePlaylistStore.playlists.value)
    }
}
