/*
 * Checks MainActivity's WebView home page and the object it registers for page script under the
 * name LiveApp. Each test stores an account through the stub server and creates the activity. It
 * then takes the bridge from the shadow WebView and calls its methods directly. The main looper is
 * idled before the toast or the next started intent is read.
 */
package com.telvirel.rtmp

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = StubServer.start()

    private fun home(): Pair<MainActivity, MainActivity.LiveBridge> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        // The cast fails if the object registered as LiveApp is not a MainActivity.LiveBridge.
        return activity to webView.getJavascriptInterface("LiveApp") as MainActivity.LiveBridge
    }

    @Test
    fun loadsHomePageAndOpensEachScreen() {
        StubServer.signIn("anchor@example.com", "anchor123")
        val (activity, bridge) = home()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://anchor.example/", shadowOf(webView).lastLoadedUrl)
        // Robolectric's WebView does not load pages, so the page-finished callback is called by
        // hand to see the progress bar hidden.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://anchor.example/")
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)

        val started = shadowOf(activity)
        bridge.startLive()
        // Idling after each bridge call lets anything the call posted to the main thread run
        // before the next started intent is read.
        ShadowLooper.idleMainLooper()
        // nextStartedActivity removes the intent it returns, so each assertion reads the activity
        // started by the call just before it.
        assertEquals(LiveRoomActivity::class.java.name, started.nextStartedActivity.component?.className)
        bridge.openImages()
        ShadowLooper.idleMainLooper()
        assertEquals(ImagesActivity::class.java.name, started.nextStartedActivity.component?.className)
        bridge.watchLive("u1002", "主播小刚的直播间")
        ShadowLooper.idleMainLooper()
        val watch = started.nextStartedActivity
        assertEquals(AudienceActivity::class.java.name, watch.component?.className)
        assertEquals("u1002", watch.getStringExtra("anchorId"))
        assertEquals("主播小刚的直播间", watch.getStringExtra("title"))
    }

    @Test
    fun goingLiveIsRefusedForAccountThatCannotStream() {
        StubServer.signIn("viewer@example.com", "viewer123")
        val (activity, bridge) = home()
        bridge.startLive()
        ShadowLooper.idleMainLooper()
        // Null means startLive opened nothing for this account.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("当前账号没有开播权限", ShadowToast.getTextOfLatestToast())
    }
}
