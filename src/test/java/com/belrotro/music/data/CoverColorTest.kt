/*
 * Checks that the playing song's cover sets MainViewModel.coverSeed, and that turning dynamic
 * colour off clears it. It also checks that ImageProxy wraps a cover URL once, leaves a wrapped or
 * file URL unchanged, and recovers the origin. NATIVE graphics mode makes BitmapFactory decode
 * real pixels here.
 */
package com.belrotro.music.data

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.Color
import com.belrotro.music.data.remote.ImageProxy
import com.belrotro.music.data.remote.ServerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.net.URL

/** The playing cover seeds the theme's colour; cover URLs through the image proxy. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoverColorTest : DataTestBase() {

    @Test
    fun coverSeedFollowsThePlayingCover() {
        val vm = newVm()
        search(vm, "林夏")
        vm.playSearchSong(0)
        waitUntil { vm.coverSeed.value != null }
        val cover = URL(vm.playerState.value.song!!.artwork).readBytes()
        // The expected colour is taken from the same cover bytes, using the pixel at (0, 0), so no
        // fixed colour is written into the test.
        assertEquals(Color(BitmapFactory.decodeByteArray(cover, 0, cover.size).getPixel(0, 0)), vm.coverSeed.value)
        vm.setCoverDynamicColor(false)
        assertNull(vm.coverSeed.value)
    }

    @Test
    fun imageProxyWrapsOnceAndReadsBack() {
        ImageProxy.setProxy("http://proxy.test/img?u=")
        try {
            val proxied = ImageProxy.transform("http://p1.music.126.net/a.jpg")
            // The http origin is upgraded to https and URL-encoded after the proxy prefix.
            assertEquals("http://proxy.test/img?u=https%3A%2F%2Fp1.music.126.net%2Fa.jpg", proxied)
            assertEquals(proxied, ImageProxy.transform(proxied))
            assertEquals("https://p1.music.126.net/a.jpg", ImageProxy.origin(proxied))
            assertEquals("file:///a.png", ImageProxy.transform("file:///a.png"))
        } finally {
            // The finally block restores the built-in proxy, so later tests in the same sandbox
            // start from the default.
            ImageProxy.setProxy(ServerConfig.BUILTIN_IMAGE_PROXY)
        }
    }
}
