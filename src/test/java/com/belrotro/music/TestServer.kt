package com.belrotro.music

import com.belrotro.stub.StandInServer

/** Starts a fresh stand-in server and points the app at it through the `belrotro.server` property. */
object TestServer {
    fun start(): StandInServer = StandInServer.start().also { System.setProperty("belrotro.server", it.baseUrl) }
}
