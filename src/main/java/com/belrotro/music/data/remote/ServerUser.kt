/*
 * Server user profile; snake_case timestamps map through SerializedName, and missing fields
 * default to zero or empty.
 */
package com.belrotro.music.data.remote

import com.google.gson.annotations.SerializedName

data class ServerUser(
    val id: Long = 0,
    val username: String = "",
    val nickname: String = "",
    val banned: Int = 0,
    @SerializedName("created_at") val createdAt: Long = 0,
    @SerializedName("last_login_at") val lastLoginAt: Long = 0,
    val device: String = "",
)
