/*
 * Wraps image URLs in a configurable proxy prefix and unwraps them again. transform upgrades some
 * http links, then URL-encodes the result onto the shared prefix. origin strips that prefix and
 * decodes what remains. An empty prefix leaves URLs unproxied.
 */
package com.belrotro.music.data.remote

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

object ImageProxy {

    /**
     * Volatile so a prefix set on one thread is seen by readers on other threads.
     */
    @Volatile
    var prefix: String = ""
        private set

    fun setProxy(proxy: String?) {
        prefix = proxy?.trim().orEmpty()
    }

    fun isEnabled(): Boolean = prefix.isNotEmpty()

    fun origin(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // Read the volatile prefix once so all checks use the same value
        val prefix = ImageProxy.prefix
        return if (prefix.isNotEmpty() && url.startsWith(prefix)) {
            val encoded = url.removePrefix(prefix)
            // If decoding fails, the proxied URL is returned unchanged.
            runCatching { URLDecoder.decode(encoded, "UTF-8") }.getOrElse { url }
        } else {
            url
        }
    }

    @Throws(UnsupportedEncodingException::class)
    fun transform(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // Plain-http links on .126.net hosts become https before any proxying.
        val fixed = if (url.startsWith("http://") && url.contains(".126.net/")) {
            url.replaceFirst("http://", "https://")
        } else {
            url
        }
        // Read the volatile prefix once so all checks use the same value
        val prefix = ImageProxy.prefix
        if (prefix.isEmpty()) return fixed
        if (!fixed.startsWith("http://") && !fixed.startsWith("https://")) return fixed
        if (fixed.startsWith(prefix)) return fixed
        val encoded = URLEncoder.encode(fixed, "UTF-8")
        return if (prefix.endsWith("=") || prefix.endsWith("/")) {
            "$prefix$encoded"
        } else {
            "$prefix$encoded"
        }
    }
}
