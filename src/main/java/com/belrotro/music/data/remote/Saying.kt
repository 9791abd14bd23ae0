package com.belrotro.music.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Missing fields fall back to 0 or empty; createdAt reads "created_at". source and hITokoTO come from the saying API.
 */
data class Saying(
    val id: Long = 0,
    val content: String = "",
    val author: String = "",
    val source: String = "",
    val hITokoTO: String = "",
    @SerializedName("created_at") val createdAt: Long = 0,
)
