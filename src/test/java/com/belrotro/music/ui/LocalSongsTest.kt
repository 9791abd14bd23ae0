package com.belrotro.music.ui

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.belrotro.music.player.MusicPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The device's audio (a stand-in media provider with one WAV file) listed and played. */
@RunWith(RobolectricTestRunner::class)
class LocalSongsTest : ProfileTestBase() {

    /**
     * Every query returns one row built from the requested projection: id 7, a title, the
     * platform's unknown-artist string, a .wav display name, and a fixed string for any other
     * column.
     */
    class DeviceMedia : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                addRow(projection!!.map { col ->
                    when (col) {
                        MediaStore.Audio.Media._ID -> 7L
                        MediaStore.Audio.Media.TITLE -> "本地测试曲"
                        MediaStore.Audio.Media.ARTIST -> MediaStore.UNKNOWN_STRING
                        MediaStore.Audio.Media.DISPLAY_NAME -> "test.wav"
                        else -> "相册"
                    }
                })
            }
        /**
         * Whatever URI is asked for, this opens the companion's WAV file read-only, so the file
         * must be written before anything opens it.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(wav, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "audio/wav"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun localSongsListedAndPlayed() {
        // The WAV bytes are fetched from the server's audio path for 2001004 and written to a temp
        // file before the provider is set up.
        wav = File.createTempFile("local", ".wav").apply { writeBytes(server.baseUrl.let { java.net.URL("$it/audio/2001004").readBytes() }) }
        Robolectric.setupContentProvider(DeviceMedia::class.java, "media")
        // The permission is granted on the application, so the screen queries the provider instead
        // of asking for access.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        openProfile()
        click("本地音乐")
        waitUntil { shows("本地测试曲") }
        assertTrue(shows("WAV"))
        click("本地测试曲")
        waitUntil { MusicPlayer.state.value.song?.title == "本地测试曲" }
        // The song's URI is the external audio collection of the media authority followed by the
        // row id 7.
        assertEquals("content://media/external/audio/media/7", MusicPlayer.state.value.song?.localUri)
    }

    @Test
    fun withoutPermissionAsksForIt() {
        openProfile()
        click("本地音乐")
        // With nothing granted, the screen shows the permission text and requests exactly
        // READ_MEDIA_AUDIO.
        assertTrue(shows("需要读取音频的权限"))
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO,
            shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.single())
    }

    companion object {
        /**
         * This is a companion field because Robolectric creates the provider, so the file cannot
         * be passed to it directly.
         */
        lateinit var wav: File
    }
}
