/*
 * Pushes playlist favourites through CloudSync; this class removes nothing itself.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.CloudSync

internal class RemoveFavoritePlaylistTask { suspend operator fun invoke() { CloudSync.pushPlaylistFavs() } }
