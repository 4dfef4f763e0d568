/*
 * Process-wide holder for the signed-in account, mirrored in a private SharedPreferences file.
 * init must run first: it loads the stored values into the fields, and saveLogin updates both the
 * fields and the file, so reads never touch disk.
 */
package com.telvirel.rtmp

import android.content.Context
import android.content.SharedPreferences

/**
 * UserManager - 当前登录账号
 * 登录后保存在 SharedPreferences，应用再次启动时由 init 读回。
 */
object UserManager {

    private lateinit var prefs: SharedPreferences

    var token: String = ""
        private set

    /**
     * Renames the generated getter so it does not clash on the JVM with the explicit getUserId
     * below.
     */
    @get:JvmName("userIdValue")
    var userId: String = ""
        private set

    var username: String = ""
        private set

    private var canStream = false

    fun init(context: Context) {
        // Uses the application context so the singleton keeps no reference to an activity.
        prefs = context.applicationContext.getSharedPreferences("user_manager", Context.MODE_PRIVATE)
        token = prefs.getString("token", "") ?: ""
        userId = prefs.getString("userId", "") ?: ""
        username = prefs.getString("username", "") ?: ""
        canStream = prefs.getBoolean("canStream", false)
    }

    /**
     * 登录成功后保存账号
     */
    fun saveLogin(token: String, userId: String, username: String, canStream: Boolean) {
        this.token = token
        this.userId = userId
        this.username = username
        this.canStream = canStream
        // apply writes in the background while the fields are already updated, so callers see the
        // new session at once; calling this before init fails because prefs is lateinit.
        prefs.edit()
            .putString("token", token)
            .putString("userId", userId)
            .putString("username", username)
            .putBoolean("canStream", canStream)
            .apply()
    }

    /**
     * Both token and user id must be non-empty; until init or saveLogin fills them they are empty,
     * so this is false.
     */
    fun isLoggedIn(): Boolean = token.isNotEmpty() && userId.isNotEmpty()

    /**
     * 是否有开播权限
     */
    fun canStream(): Boolean = canStream

    fun getUserId(): String = userId
}
