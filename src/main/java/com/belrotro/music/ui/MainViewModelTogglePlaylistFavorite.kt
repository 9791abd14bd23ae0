/*
 * Suspend wrapper that pushes playlist favorites through CloudSync.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.CloudSync

/** 歌单收藏同步到云端 */
suspend fun pushPlaylistFavoritesToCloud() {
    CloudSync.pushPlaylistFavs()
}
