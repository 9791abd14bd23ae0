/*
 * Reports whether the active network is unmetered, using ConnectivityManager; a missing service
 * also counts as metered.
 */
package com.belrotro.music.data

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /** 当前网络是否不计流量（Wi-Fi 等）；无网络时视为计量。 */
    fun isUnmetered(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return !cm.isActiveNetworkMetered
    }
}
