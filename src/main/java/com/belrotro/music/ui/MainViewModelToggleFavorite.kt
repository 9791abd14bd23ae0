/*
 * Suspend wrapper that pushes single-song favorites through CloudSync.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.CloudSync

/** 单曲收藏同步到云端 */
suspend fun pushFavoritesToCloud() {
    CloudSync.pushFavorites()
}
