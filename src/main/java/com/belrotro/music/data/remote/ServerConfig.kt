package com.belrotro.music.data.remote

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
}
