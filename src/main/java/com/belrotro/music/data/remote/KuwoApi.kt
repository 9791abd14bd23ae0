/*
 * Retrofit interface that fetches any full URL as a raw response body.
 */
package com.belrotro.music.data.remote

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Url

interface KuwoApi {
    @GET
    suspend fun get(@Url url: String): ResponseBody
}
