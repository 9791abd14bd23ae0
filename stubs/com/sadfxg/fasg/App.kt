// Stand-in for the outside base class com.sadfxg.fasg.App that BelroTroApp extends (the real one
// ships in a library that is not available here): a plain Application with the same constructor.
package com.sadfxg.fasg

import android.app.Application

open class App(@Suppress("UNUSED_PARAMETER") flags: Int) : Application()
