/*
 * Request body with a username and password for login.
 */
package com.belrotro.music.data.remote

data class LoginReq(val username: String, val password: String)
