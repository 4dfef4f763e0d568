/*
 * Robolectric entry point that starts StubServer, launches whichever activity the manifest marks
 * as launcher, and prints a text dump of its visible screen. start resolves the launch intent,
 * builds the activity through setup, then passes the window's decor view to show, which walks the
 * view tree depth first.
 */
package com.telvirel.rtmp

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * 启动（README 的启动命令，不在 mvn test 中运行）：Robolectric 作为宿主，启动替身服务器，
 * 打开清单指定的启动 Activity，打印屏幕上显示的内容。
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("启动 ${launch.component!!.className}，屏幕显示：")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // A hidden view hides its whole subtree, so the walk stops here.
        if (view.visibility != View.VISIBLE) return
        // EditText and Button both extend TextView, so they must be matched first; an empty input
        // prints its hint instead.
        when (view) {
            is EditText -> println("[输入框] ${view.text.ifEmpty { view.hint }}")
            is Button -> println("[按钮] ${view.text}")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
