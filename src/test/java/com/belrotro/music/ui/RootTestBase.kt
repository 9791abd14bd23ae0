package com.belrotro.music.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.belrotro.music.MainActivity
import com.belrotro.music.AppTest
import com.belrotro.music.player.MusicPlayer
import org.junit.Rule

/** Starts the stand-in server and MainActivity; helpers to let time pass and to play a song found by search. */
abstract class RootTestBase : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val vm: MainViewModel
        get() = ViewModelProvider(compose.activity, MainViewModel.factory(compose.activity))[MainViewModel::class.java]

    override fun waitUntil(what: String, done: () -> Boolean) {
        super.waitUntil(what, done)
        compose.waitForIdle()
    }

    /**
     * Searches [keyword] and plays the first result in 单曲循环 (the fake audio output plays a song out in moments,
     * and this keeps the song), pausing it as soon as it has loaded; returns once its lyrics are there.
     */
    fun playFromSearch(keyword: String) {
        waitUntil { vm.appConfig.value != null }
        vm.setPlayMode(PlayMode.REPEAT_ONE)
        vm.onKeywordChange(keyword)
        vm.search()
        waitUntil { vm.uiState.value.songs.isNotEmpty() && !vm.uiState.value.isLoading }
        vm.playSearchSong(0)
        val id = vm.uiState.value.songs[0].id
        // play() zeroes durationMs, so a duration means this test's player has loaded the stream.
        waitUntil { MusicPlayer.currentMediaId() == id && MusicPlayer.state.value.durationMs > 0 }
        MusicPlayer.pause()
        waitUntil { vm.lyrics.value.isNotEmpty() }
    }

    /** Taps the MiniPlayer (by the playing title) to open the player. */
    fun openPlayer() {
        compose.onAllNodesWithText(MusicPlayer.state.value.song!!.title).onFirst().performClick()
        compose.waitForIdle()
    }
}
