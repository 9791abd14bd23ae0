/*
 * Gson model for one announcement; absent JSON fields keep their zero or empty defaults.
 */
package com.belrotro.music.data.remote

import com.google.gson.annotations.SerializedName

data class Announcement(
    val id: Long = 0,
    val title: String = "",
    val content: String = "",
    @SerializedName("created_at") val createdAt: Long = 0
)
