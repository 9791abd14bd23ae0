/*
 * Keeps the login token, username and nickname in memory and writes each one to shared preferences
 * as soon as it is assigned. An empty token means logged out.
 */
package com.belrotro.music.data.remote

import android.content.Context
import android.content.SharedPreferences

/**
 * 登录凭据：token / 用户名 / 昵称，赋值即写入 SP。
 */
object UserStore {

    private const val PREFS_NAME = "belrotro_settings"
    private var prefs: SharedPreferences? = null

    var token: String = ""
        set(value) { field = value; prefs?.edit()?.putString("user_token", value)?.apply() }
    var username: String = ""
        set(value) { field = value; prefs?.edit()?.putString("user_username", value)?.apply() }
    var nickname: String = ""
        set(value) { field = value; prefs?.edit()?.putString("user_nickname", value)?.apply() }

    fun init(context: Context) {
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // These assignments run while prefs is still null, so loading does not write the values
        // back; prefs is set only afterwards.
        token = p.getString("user_token", "").orEmpty()
        username = p.getString("user_username", "").orEmpty()
        nickname = p.getString("user_nickname", "").orEmpty()
        prefs = p
    }

    fun isLoggedIn(): Boolean = token.isNotEmpty()

    fun clear() {
        // Goes through the setters, so the stored values are emptied as well.
        token = ""
        username = ""
        nickname = ""
    }
}
