/*
 * Launch screen that either skips straight to MainActivity when UserManager already holds a
 * session, or collects an email and password and posts them as JSON to the server. Login and the
 * registration dialog both go through post, which runs the blocking OkHttp call on the IO
 * dispatcher, parses the reply into a Gson JsonObject, and hands back the HTTP success flag and
 * that object on the UI thread. A successful login stores the token and user fields through
 * UserManager.saveLogin before opening MainActivity, so later screens read the session from there.
 */
package com.telvirel.rtmp

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telvirel.rtmp.databinding.ActivityLoginBinding
import com.telvirel.rtmp.databinding.DialogRegisterBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 登录 Activity（启动页）
 * 已登录时直接进入主页；注册在弹窗中完成
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Assigned only when no session exists; on the early openMain path in onCreate it stays
     * uninitialized, so nothing may touch it there.
     */
    private lateinit var binding: ActivityLoginBinding

    /**
     * Prefix for every request; post appends paths such as /api/login directly, so it must carry
     * no trailing slash.
     */
    private val baseUrl = "https://anchor.example"
    private val client = OkHttpClient()
    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before inflating the layout so a returning user never sees the login form;
        // openMain finishes this activity.
        if (UserManager.isLoggedIn()) {
            openMain()
            return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnLogin.setOnClickListener { login() }
        binding.btnRegister.setOnClickListener { showRegisterDialog() }
    }

    private fun login() {
        val email = binding.etEmail.text.toString().trim()
        val password = binding.etPassword.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入邮箱和密码", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled until a reply arrives so repeated taps don't send parallel logins; either the
        // callback below or the network-error branch in post turns it back on.
        binding.btnLogin.isEnabled = false
        val bodyJson = JsonObject().apply {
            addProperty("email", email)
            addProperty("password", password)
        }
        post("/api/login", bodyJson) { ok, json ->
            binding.btnLogin.isEnabled = true
            // getAsJsonObject is reached only when json is non-null; a reply with no user object
            // leaves user null and falls to the error branch.
            val user = json?.getAsJsonObject("user")
            if (ok && json != null && user != null) {
                UserManager.saveLogin(
                    token = json.get("token").asString,
                    userId = user.get("_id").asString,
                    username = user.get("username").asString,
                    canStream = user.has("canStream") && user.get("canStream").asBoolean
                )
                Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                openMain()
            } else {
                Toast.makeText(this, parseMsg(json), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showRegisterDialog() {
        // A fresh binding and dialog are built on every tap of the register button.
        val dialogBinding = DialogRegisterBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this)
            .setTitle("注册")
            .setView(dialogBinding.root)
            .create()
        dialogBinding.btnDoRegister.setOnClickListener {
            val username = dialogBinding.etRegUsername.text.toString().trim()
            val email = dialogBinding.etRegEmail.text.toString().trim()
            val password = dialogBinding.etRegPassword.text.toString()
            if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "请填写用户名、邮箱和密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val bodyJson = JsonObject().apply {
                addProperty("username", username)
                addProperty("email", email)
                addProperty("password", password)
            }
            post("/api/register", bodyJson) { ok, json ->
                if (ok) {
                    Toast.makeText(this, "注册成功，请登录", Toast.LENGTH_SHORT).show()
                    // Copies the registered email into the login form so only the password is left
                    // to type.
                    binding.etEmail.setText(email)
                    dialog.dismiss()
                } else {
                    Toast.makeText(this, parseMsg(json), Toast.LENGTH_SHORT).show()
                }
            }
        }
        dialog.show()
    }

    /**
     * POST JSON；回调在 UI 线程，json 为服务器返回的对象（无法解析时为 null）
     */
    private fun post(path: String, bodyJson: JsonObject, onResult: (Boolean, JsonObject?) -> Unit) {
        // execute() blocks, so the request runs on the IO dispatcher rather than the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url(baseUrl + path)
                    .post(bodyJson.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                val response = client.newCall(request).execute()
                val body = response.body?.string()
                // A body that is null, empty or not a JSON object yields null instead of an
                // exception, so the caller still learns the HTTP status.
                val json = try { gson.fromJson(body, JsonObject::class.java) } catch (_: Exception) { null }
                // Success comes from the HTTP status alone; the parsed body may still be null even
                // when it is true.
                runOnUiThread { onResult(response.isSuccessful, json) }
            } catch (e: Exception) {
                // A transport failure never calls onResult, on either the login or the register
                // path; it re-enables the login button directly and shows the exception message.
                runOnUiThread {
                    binding.btnLogin.isEnabled = true
                    Toast.makeText(this@LoginActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Falls back to a generic failure text when the reply is absent or has no msg field, for
     * example a non-JSON error page.
     */
    private fun parseMsg(json: JsonObject?): String =
        if (json != null && json.has("msg")) json.get("msg").asString else "操作失败"

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the login screen from the back stack, so back from the home page leaves
        // the app instead of returning here.
        finish()
    }
}
