/*
 * Reports one play of songId to ServerRepository; no exception is caught here.
 */
package com.belrotro.music.ui

import com.belrotro.music.data.remote.ServerRepository

internal class ReportPlayTask(private val songId: String) {
  suspend operator fun invoke() { ServerRepository.reportPlay(songId) }
}
