package com.belrotro.music.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.belrotro.music.MainActivity
import com.belrotro.music.AppTest
import org.junit.Rule
import org.robolectric.annotation.Config
import com.belrotro.music.data.model.Song

/** The app launched (on a tall screen, so the pages fit above the bottom bar) against a fresh stand-in server, with the helpers the profile-area tests share. */
@Config(qualifiers = "w400dp-h1000dp")
abstract class ProfileTestBase : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val vm: MainViewModel
        get() = ViewModelProvider(compose.activity, MainViewModel.factory(compose.activity))[MainViewModel::class.java]

    val prefs: SharedPreferences get() = compose.activity.getSharedPreferences("belrotro_settings", Context.MODE_PRIVATE)

    fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        idle()
    }

    /** Taps the row of [song] in a song list (the mini player shows the title too). */
    fun clickSong(song: Song) {
        compose.onNode(hasText(song.title) and hasText("${song.artist} · ${song.album}")).performClick()
        idle()
    }

    /** Scrolls the profile page to [text] and taps it. */
    fun scrollClick(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        click(text)
    }

    fun openProfile() = click("我的")
}
