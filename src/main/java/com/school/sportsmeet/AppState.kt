/*
 * Keeps the sign-in, the server address, this phone's device number and its timing role in
 * SharedPreferences; init must run before any other member is read.
 */
package com.school.sportsmeet

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object AppState {
    /**
     * Set only by init; reading any property below before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // Holds the application context, not the calling screen, so each screen can call init
        // again and every call opens the same preferences file.
        prefs = context.applicationContext.getSharedPreferences("sportsmeet", Context.MODE_PRIVATE)
    }

    val baseUrl: String get() = prefs.getString("baseUrl", "") ?: ""
    val token: String get() = prefs.getString("token", "") ?: ""
    /** 登录账号 */
    val username: String get() = prefs.getString("username", "") ?: ""
    /** 显示姓名 */
    val userName: String get() = prefs.getString("userName", "") ?: ""
    /**
     * Both a token and an address are needed, so logout, which removes both, always makes this
     * false.
     */
    val isLoggedIn: Boolean get() = token.isNotEmpty() && baseUrl.isNotEmpty()
    /**
     * Falls back to A, the start role, until setRole stores one.
     */
    val role: String get() = prefs.getString("role", "A") ?: "A"

    /** 本机编号：首次读取时生成并保存 */
    val deviceNo: String
        get() = prefs.getString("deviceNo", null)
            ?: UUID.randomUUID().toString().replace("-", "").also { prefs.edit().putString("deviceNo", it).apply() }

    fun saveBaseUrl(url: String) { prefs.edit().putString("baseUrl", url.trimEnd('/')).apply() }

    fun saveLogin(token: String, username: String, displayName: String) {
        // apply updates the in-memory values at once, so a token read right after this call
        // already sees the new one.
        prefs.edit().putString("token", token).putString("username", username)
            .putString("userName", displayName).apply()
    }

    fun setRole(r: String) { prefs.edit().putString("role", r).apply() }

    /** 退出登录：清除登录信息与学校项目地址 */
    fun logout() {
        // role and deviceNo are kept, so this phone keeps its number across sign-ins.
        prefs.edit().remove("token").remove("username").remove("userName").remove("baseUrl").apply()
    }
}
