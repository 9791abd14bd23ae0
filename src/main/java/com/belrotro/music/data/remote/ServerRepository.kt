/*
 * A singleton that turns calls to a Retrofit API into suspend functions for login, event reports,
 * announcements, sayings, app config, and syncing favorites and playlists. Every call except
 * sayingFromApi goes through safeCall, which runs on the IO dispatcher, turns any thrown exception
 * into null and keeps its message in lastError. Calls that need a signed-in user add a Bearer
 * header built from UserStore.token. The client, the Retrofit instance and the API are each built
 * lazily on first use, in that order.
 */
package com.belrotro.music.data.remote

import com.belrotro.music.data.model.Playlist
import com.belrotro.music.data.model.Song
import com.belrotro.music.data.model.UserPlaylist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 服务端仓库：所有网络调用都在 IO 线程执行。
 */
object ServerRepository {

    /** OkHttp 客户端：连接 8 秒、读取 10 秒超时 */
    internal val okHttpClient: OkHttpClient by lazy {
        // sayingFromApi uses this client directly, so the interceptor and timeouts apply to those
        // requests too.
        OkHttpClient.Builder()
            .addInterceptor(ServerConfig.redirectInterceptor)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(ServerConfig.BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val api: ServerApi by lazy { retrofit.create(ServerApi::class.java) }

    /** 最近一次请求失败的错误信息，供 UI 显示 */
    @Volatile var lastError: String? = null

    // —— 通用 —— //

    private suspend fun <T> safeCall(block: suspend () -> T): T? = withContext(Dispatchers.IO) {
        // Success clears lastError and failure sets it, so lastError always reflects the most
        // recent safeCall. The message may be null even when the call failed.
        runCatching { block() }
            .onSuccess { lastError = null }
            .onFailure { lastError = it.message }
            .getOrNull()
    }

    /**
     * The token is read on every call, so a token saved after login is used by the next request.
     */
    internal fun auth(): String = "Bearer ${UserStore.token}"

    // —— 认证 —— //

    suspend fun login(username: String, password: String): LoginResult? =
        safeCall { api.login(LoginReq(username, password)) }

    suspend fun register(username: String, password: String, nickname: String): LoginResult? =
        safeCall { api.register(RegisterReq(username, password, nickname)) }

    suspend fun me(): ServerUser? = safeCall { api.me(auth()).user }

    // —— 上报 —— //

    /** 上报冷启动 */
    suspend fun reportLaunch() {
        // The launch report carries no auth header, unlike the login and play reports.
        safeCall { api.report(ReportReq("launch")) }
    }

    /** 上报登录 */
    suspend fun reportLogin() {
        safeCall { api.report(ReportReq("login"), auth()) }
    }

    suspend fun reportPlay(songId: String) {
        safeCall { api.report(ReportReq("play", songId), auth()) }
    }

    // —— 运营 —— //

    suspend fun announcements(): List<Announcement>? =
        safeCall { api.announcements() }

    suspend fun latestSaying(): Saying? = safeCall { api.latestSaying() }

    /** 直接请求给定的标语接口并解析响应；任一步失败返回 null */
    suspend fun sayingFromApi(apiUrl: String): Saying? = withContext(Dispatchers.IO) {
        runCatching {
            val req = okhttp3.Request.Builder().url(apiUrl).get().build()
            // use closes the response even when the block returns early.
            okHttpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                val body = resp.body?.string() ?: return@runCatching null
                // A body that is not a JSON object throws here, and runCatching turns that into
                // null.
                val o = com.google.gson.JsonParser.parseString(body).asJsonObject
                // Missing keys, null values and blank strings all give null, so the next fallback
                // key is tried.
                fun str(k: String) = o.get(k)?.asString?.takeIf { it.isNotBlank() }
                // For example, {"text":"Hi","from":"Book"} gives content "Hi", author "", source
                // "Book" and hITokoTO "".
                Saying(
                    // Without any text there is no saying, and the caller falls back to the server's own.
                    content = str("content") ?: str("text") ?: str("saying") ?: str("data") ?: return@runCatching null,
                    author = str("author") ?: str("writer") ?: "",
                    source = str("source") ?: str("from") ?: "",
                    hITokoTO = str("hITokoTO") ?: str("hitokoto") ?: ""
                )
            }
        }.getOrNull()
    }

    suspend fun appConfig(): AppConfig? = safeCall { api.appConfig() }

    // —— 收藏 —— //

    suspend fun fetchFavorites(): List<Song>? = safeCall {
        api.favorites(auth()).songs
    }

    /**
     * The trailing true marks success. Any failure makes safeCall return null, which becomes false
     * here.
     */
    suspend fun pushFavorites(songs: List<Song>): Boolean = safeCall {
        api.pushFavorites(FavoritesReq(songs), auth()); true
    } ?: false

    // —— 用户歌单 —— //

    suspend fun fetchUserPlaylists(): List<UserPlaylist>? = safeCall {
        api.userPlaylists(auth()).playlists
    }

    suspend fun pushUserPlaylists(playlists: List<UserPlaylist>): Boolean = safeCall {
        api.pushUserPlaylists(UserPlaylistsReq(playlists), auth()); true
    } ?: false

    // —— 歌单收藏 —— //

    suspend fun fetchPlaylistFavs(): List<Playlist>? = safeCall {
        api.playlistFavs(auth()).playlists
    }

    suspend fun pushPlaylistFavs(playlists: List<Playlist>): Boolean = safeCall {
        api.pushPlaylistFavs(PlaylistFavsReq(playlists), auth()); true
    } ?: false
}
