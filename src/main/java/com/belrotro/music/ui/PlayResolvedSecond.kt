/*
 * Forwards index, resume and seq unchanged to playResolved, suspending until it completes.
 */
package com.belrotro.music.ui

internal suspend fun MainViewModel.playResolvedSecond(index: Int, resume: Long, seq: Long) {
    playResolved(index, resume, seq)
}
