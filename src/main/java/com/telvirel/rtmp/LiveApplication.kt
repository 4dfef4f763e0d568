/*
 * Initializes UserManager with the Application once at process start, before any activity, such as
 * ImagesActivity, checks login state.
 */
package com.telvirel.rtmp

import android.app.Application
import android.util.Log

/**
 * LiveApplication - 应用全局类
 * 在启动时初始化 UserManager。
 */
class LiveApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Log.d("LiveApplication", "========================================")
        Log.d("LiveApplication", "🚀 LiveApp-RTMP 启动")
        Log.d("LiveApplication", "========================================")
        UserManager.init(this)
    }
}
