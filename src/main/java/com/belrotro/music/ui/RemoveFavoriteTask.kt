/*
 * Pushes favourites through CloudSync; this class removes nothing locally itself.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.CloudSync

internal class RemoveFavoriteTask {
  suspend operator fun invoke() { CloudSync.pushFavorites() }
}
