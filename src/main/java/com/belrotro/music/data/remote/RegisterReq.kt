/*
 * Registration body; nickname is empty unless the caller supplies one.
 */
package com.belrotro.music.data.remote

data class RegisterReq(val username: String, val password: String, val nickname: String = "")
