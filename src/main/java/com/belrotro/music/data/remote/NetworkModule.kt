package com.belrotro.music.data.remote

import com.belrotro.music.data.repository.MusicRepository
import com.belrotro.music.data.repository.NeteaseRepository
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * 共享的网络对象：一个 OkHttp 客户端（带 [ServerConfig.redirectInterceptor]）、按完整 URL 请求的 [KuwoApi]，
 * 以及基于它的各仓库。
 */
object NetworkModule {

    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(ServerConfig.redirectInterceptor)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private val api: KuwoApi by lazy {
        // Every call passes a full URL, so the base URL is only a placeholder Retrofit requires.
        Retrofit.Builder().baseUrl("https://www.kuwo.cn/").client(okHttpClient).build().create(KuwoApi::class.java)
    }

    val repository: MusicRepository by lazy { MusicRepository(api) }
    val neteaseRepository: NeteaseRepository by lazy { NeteaseRepository(api) }
    val neteasePlayResolver: NeteasePlayResolver by lazy { NeteasePlayResolver(api) }
}
