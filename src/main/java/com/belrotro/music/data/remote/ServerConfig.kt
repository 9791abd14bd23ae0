/*
 * Centralises server addresses and an OkHttp interceptor. When the belrotro.server system property
 * is set, the interceptor reroutes each request to that base, with the original host prepended to
 * the path.
 */
package com.belrotro.music.data.remote

import okhttp3.Interceptor

/**
 * 自建服务端入口集中地。
 */
object ServerConfig {
    /** 自建服务端默认 base。 */
    const val BASE_URL: String = "https://music-server.example/"

    /** 预设：一言 API 默认基。 */
    const val BUILTIN_SAYING_API: String = "http://api.yujn.cn/api/yan.php"

    /** 内置图片代理（为空）。 */
    const val BUILTIN_IMAGE_PROXY: String = ""

    /** 改发地址：系统属性 belrotro.server（如 http://127.0.0.1:8080），未设置为 null；每次请求都重新读取。 */
    fun redirectBase(): String? = System.getProperty("belrotro.server")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /** 设置了 [redirectBase] 时，把请求 scheme://host/path?query 改发到 base/host/path?query；未设置时原样放行。 */
    val redirectInterceptor = Interceptor { chain ->
        val req = chain.request()
        // With no property set, the request passes through unchanged.
        val base = redirectBase() ?: return@Interceptor chain.proceed(req)
        val url = req.url
        // An absent query yields an empty suffix, so no stray question mark is appended.
        val query = url.encodedQuery?.let { "?$it" }.orEmpty()
        chain.proceed(req.newBuilder().url("$base/${url.host}${url.encodedPath}$query").build())
    }
}
