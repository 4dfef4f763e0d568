/*
 * Starts the node stub server only when nothing answers on local port 443, and lets the same
 * process serve every later test in the JVM. Each start then posts a reset. Requests go over HTTPS
 * through one OkHttp client. signIn saves the server's reply into UserManager. waitUntil pumps the
 * Robolectric main looper while background threads run.
 */
package com.telvirel.rtmp

import android.os.Looper
import java.io.File
import java.net.Socket
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * 测试辅助：启动 stubs/server 的替身服务器（已在运行则复用），每个测试前重置它的状态；
 * 以及在主线程消息循环上等待后台请求的结果。
 */
object StubServer {

    // 信任库在服务器首次启动时才生成，所以客户端在服务器启动后再建
    private val client by lazy { OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build() }

    fun start() {
        if (!isUp()) {
            val root = File(System.getProperty("user.dir"))
            ProcessBuilder("node", "stubs/server/server.js").directory(root)
                .redirectErrorStream(true).redirectOutput(File(root, "target/stub-server.log")).start()
                .also { process -> Runtime.getRuntime().addShutdownHook(Thread { process.destroy() }) }
            // Polls every 200 ms for up to 30 seconds, then fails and points to the log the
            // process writes.
            val deadline = System.currentTimeMillis() + 30_000
            while (!isUp()) {
                check(System.currentTimeMillis() < deadline) { "替身服务器没有启动，见 target/stub-server.log" }
                Thread.sleep(200)
            }
        }
        post("/_stub/reset", JSONObject())
    }

    /**
     * Only checks that something accepts a TCP connection on port 443; any connect error counts as
     * not running.
     */
    private fun isUp() = try { Socket("127.0.0.1", 443).close(); true } catch (e: Exception) { false }

    /** POST JSON 到替身服务器，返回状态码与响应体 */
    fun post(path: String, body: JSONObject, token: String? = null): Pair<Int, JSONObject> {
        val request = Request.Builder().url("https://anchor.example$path")
            .apply { if (token != null) addHeader("Authorization", "Bearer $token") }
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // OkHttp does not throw on error status codes, so callers get the code alongside the body,
        // which must parse as a JSON object.
        client.newCall(request).execute().use { return it.code to JSONObject(it.body!!.string()) }
    }

    /** GET 替身服务器上的 path，返回响应体 */
    fun get(path: String): ByteArray =
        client.newCall(Request.Builder().url("https://anchor.example$path").build()).execute().use { it.body!!.bytes() }

    /** 用替身服务器的账号登录，并像登录页一样存进 UserManager */
    fun signIn(email: String, password: String) {
        // The status code is ignored. If the reply lacks user or token, the org.json getters throw
        // instead of storing anything.
        val (_, json) = post("/api/login", JSONObject().put("email", email).put("password", password))
        val user = json.getJSONObject("user")
        UserManager.saveLogin(json.getString("token"), user.getString("_id"), user.getString("username"), user.getBoolean("canStream"))
    }

    /** 让主线程时钟随真实时间前进并处理消息，直到条件成立（后台线程的结果经 runOnUiThread 回到主线程） */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // idleFor advances Robolectric's clock by 50 ms and runs the main-thread messages that
            // are due. The real sleep below gives background threads time. The condition is
            // checked at least once, even when the deadline has already passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "等待超时" }
            Thread.sleep(50)
        }
    }
}
