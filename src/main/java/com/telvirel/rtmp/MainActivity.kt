/*
 * Hosts the web home page in a WebView and lets that page open native screens through a JavaScript
 * object named LiveApp. The page's scripts call startLive, openImages or watchLive on LiveBridge;
 * each hops to the UI thread before starting LiveRoomActivity, ImagesActivity or AudienceActivity.
 * Starting a broadcast is gated on the stream permission held in UserManager.
 */
package com.telvirel.rtmp

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.telvirel.rtmp.databinding.ActivityMainBinding

/**
 * 主页 Activity
 * 网页主页装在 WebView 中，网页通过 JavaScript 接口打开开播、图片墙和观看页面
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    private val homeUrl = "https://anchor.example/"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The bridge is reachable only from script, so without JavaScript the page could open no
        // native screen.
        binding.webView.settings.javaScriptEnabled = true
        // The progress bar shows at every page start and hides at every finish, including
        // navigations inside the site.
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                binding.progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progressBar.visibility = View.GONE
            }
        }
        // Registered before loadUrl so the name LiveApp already exists when the home page's
        // scripts run; only methods marked @JavascriptInterface are callable.
        binding.webView.addJavascriptInterface(LiveBridge(), "LiveApp")
        binding.webView.loadUrl(homeUrl)
    }

    /**
     * 网页调用的原生入口（在 WebView 的 JavaScript 线程上执行）
     */
    inner class LiveBridge {

        @JavascriptInterface
        fun startLive() {
            // Bridge calls arrive off the main thread, so activity starts and toasts are posted to
            // the UI thread.
            runOnUiThread {
                if (UserManager.canStream()) {
                    startActivity(Intent(this@MainActivity, LiveRoomActivity::class.java))
                } else {
                    Toast.makeText(this@MainActivity, "当前账号没有开播权限", Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JavascriptInterface
        fun openImages() {
            runOnUiThread { startActivity(Intent(this@MainActivity, ImagesActivity::class.java)) }
        }

        @JavascriptInterface
        fun watchLive(anchorId: String, title: String) {
            runOnUiThread {
                // Both values come from the page as given and travel as the extras anchorId and
                // title.
                startActivity(Intent(this@MainActivity, AudienceActivity::class.java)
                    .putExtra("anchorId", anchorId)
                    .putExtra("title", title))
            }
        }
    }
}
