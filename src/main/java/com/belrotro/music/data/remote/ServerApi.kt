/*
 * Declares the suspend Retrofit calls to the app's own server, each a route query on index.php.
 * Calls tied to an account take the Authorization value as a parameter and send it unchanged as
 * the header, so callers supply the complete string. Favourites, playlists and playlist favourites
 * each pair a GET that downloads the server copy with a PUT that uploads the client copy and
 * returns OkResponse. Only report defaults its header to empty, so it can be sent while signed
 * out.
 */
package com.belrotro.music.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * 自建服务端 API 的 Retrofit 声明。
 *
 * 需鉴权的接口由调用方传入 `Authorization` 头。
 */
interface ServerApi {

    // ---- 站点 ----
    @GET("index.php?route=api/app/config")
    suspend fun appConfig(): AppConfig

    @GET("index.php?route=api/announcements")
    suspend fun announcements(): List<Announcement>

    /**
     * Random and latest sayings share the Saying shape; only the route differs.
     */
    @GET("index.php?route=api/sayings/random")
    suspend fun randomSaying(): Saying

    @GET("index.php?route=api/sayings/latest")
    suspend fun latestSaying(): Saying

    // ---- 账号 ----
    @POST("index.php?route=api/auth/login")
    suspend fun login(@Body body: LoginReq): LoginResult

    /**
     * Registration replies with the same LoginResult shape as login.
     */
    @POST("index.php?route=api/auth/register")
    suspend fun register(@Body body: RegisterReq): LoginResult

    @GET("index.php?route=api/user/me")
    suspend fun me(@Header("Authorization") auth: String): MeResponse

    // ---- 收藏曲库 ----
    @GET("index.php?route=api/user/favorites")
    suspend fun favorites(@Header("Authorization") auth: String): FavoritesResponse

    @PUT("index.php?route=api/user/favorites")
    suspend fun pushFavorites(
        @Body body: FavoritesReq,
        @Header("Authorization") auth: String,
    ): OkResponse

    // ---- 歌单同步 ----
    @GET("index.php?route=api/user/playlists")
    suspend fun userPlaylists(@Header("Authorization") auth: String): UserPlaylistsResponse

    @PUT("index.php?route=api/user/playlists")
    suspend fun pushUserPlaylists(
        @Body body: UserPlaylistsReq,
        @Header("Authorization") auth: String,
    ): OkResponse

    // ---- 歌单收藏同步 ----
    @GET("index.php?route=api/user/playlist-favs")
    suspend fun playlistFavs(@Header("Authorization") auth: String): PlaylistFavsResponse

    @PUT("index.php?route=api/user/playlist-favs")
    suspend fun pushPlaylistFavs(
        @Body body: PlaylistFavsReq,
        @Header("Authorization") auth: String,
    ): OkResponse

    // ---- 统计上报 ----
    @POST("index.php?route=api/stats/report")
    suspend fun report(
        @Body body: ReportReq,
        @Header("Authorization") auth: String = "",
    ): OkResponse
}
