package com.belrotro.music.data.remote

/**
 * Login and register both reply with a token and the user; an empty token means failure.
 */
data class LoginResult(val token: String = "", val user: ServerUser? = null)
