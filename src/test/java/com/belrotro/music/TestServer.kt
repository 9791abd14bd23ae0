package com.belrotro.music

import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belrotro.music.data.DownloadsStore
import com.belrotro.music.data.FavoritePlaylistStore
import com.belrotro.music.data.FavoriteStore
import com.belrotro.music.data.PlaylistStore
import com.belrotro.music.data.RecentStore
import com.belrotro.music.data.remote.NetworkModule
import com.belrotro.music.data.remote.UserStore
import com.belrotro.music.player.MediaCache
import com.belrotro.music.player.MusicPlayer
import com.belrotro.music.player.PlayerState
import com.belrotro.music.ui.theme.CoverColorExtractor
import com.belrotro.stub.StandInServer
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts a fresh stand-in server and points the app at it through the `belrotro.server` property. */
object TestServer {
    fun start(): StandInServer = StandInServer.start().also { System.setProperty("belrotro.server", it.baseUrl) }
}

/**
 * Base of the app's tests: a fresh stand-in server, and the app's singletons (stores, player, network caches) detached
 * from the Application and server of an earlier test in the same Robolectric sandbox, before the test (and its
 * activity) starts.
 */
abstract class AppTest {
    val server: StandInServer = TestServer.start()

    init {
        UserStore.clear()
        @Suppress("UNCHECKED_CAST")
        for (store in listOf(UserStore, FavoriteStore, FavoritePlaylistStore, PlaylistStore, RecentStore, DownloadsStore)) {
            for (field in store.javaClass.declaredFields) {
                field.isAccessible = true
                val value = field.get(null)
                if (value is SharedPreferences) field.set(null, null)
                if (value is MutableStateFlow<*>) (value as MutableStateFlow<Any>).value = when (value.value) {
                    is Set<*> -> emptySet<Any>()
                    else -> emptyList<Any>()
                }
            }
        }
        // Their caches hold URLs of an earlier test's server.
        for (holder in listOf(NetworkModule.repository, NetworkModule.neteaseRepository, NetworkModule.neteasePlayResolver, CoverColorExtractor)) {
            for (field in holder.javaClass.declaredFields) {
                field.isAccessible = true
                when (val value = field.get(holder)) {
                    is MutableMap<*, *> -> value.clear()
                    is MutableSet<*> -> value.clear()
                }
            }
        }
        MediaCache.release()
        // The old player was built on an earlier test's Application, whose receivers are gone.
        runCatching { MusicPlayer.release() }
        MusicPlayer.javaClass.getDeclaredField("_player").apply { isAccessible = true }.set(null, null)
        MusicPlayer.init(ApplicationProvider.getApplicationContext())
        // An earlier test's ViewModel still holds the player's callbacks.
        MusicPlayer.run { onSongFinished = null; onTruncatedPlayback = null; onPlaybackError = null; onPrevRequested = null; onNextRequested = null; onFavoriteChanged = null }
        @Suppress("UNCHECKED_CAST")
        (MusicPlayer.javaClass.getDeclaredField("_state").apply { isAccessible = true }.get(null)
            as MutableStateFlow<PlayerState>).value = PlayerState()
    }

    /** Lets real time pass for the app's threads while the PAUSED main looper's clock moves on. */
    fun idle(rounds: Int = 5) = repeat(rounds) {
        Thread.sleep(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    open fun waitUntil(what: String = "condition", done: () -> Boolean) {
        val t0 = System.currentTimeMillis()
        while (!done()) {
            check(System.currentTimeMillis() - t0 < 20_000) { "timed out: $what" }
            idle(1)
        }
    }

    @After
    fun stopServer() {
        MusicPlayer.release()
        server.stop()
    }
}
