/*
 * Application subclass that starts the shared music player at process launch.
 */
package com.belrotro.music

import com.belrotro.music.player.MusicPlayer
import com.sadfxg.fasg.App

class BelroTroApp : App(0) {
    override fun onCreate() {
        super.onCreate()
        MusicPlayer.init(this)
    }
}
