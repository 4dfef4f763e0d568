/*
 * Robolectric tests for the audience player screen against StubServer: a live anchor, an offline
 * anchor and a missing anchor id. watch builds AudienceActivity with optional extras, and player
 * reads its private exoPlayer field by reflection so the tests can check ExoPlayer's state and
 * error alongside the status text.
 */
package com.telvirel.rtmp

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.telvirel.rtmp.StubServer.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudienceActivityTest {

    @Before
    fun setUp() = StubServer.start()

    private fun watch(anchorId: String?): AudienceActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AudienceActivity::class.java)
        // With a null id no extras are added at all, which drives the missing-id path.
        if (anchorId != null) intent.putExtra("anchorId", anchorId).putExtra("title", "直播间")
        return Robolectric.buildActivity(AudienceActivity::class.java, intent).setup().get()
    }

    private fun player(activity: AudienceActivity): ExoPlayer? =
        AudienceActivity::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(activity) as ExoPlayer?

    private fun status(activity: AudienceActivity) = activity.findViewById<TextView>(R.id.tvAnchorInfo).text.toString()

    @Test
    fun liveAnchorStreamBuffers() {
        // The anchor goes live from a socket client before the screen opens, so u1001 is live when
        // the player is built.
        val anchor = LiveClient("u1001", "主播", isAnchor = true)
        anchor.emit("start-live")
        val live = watch("u1001")
        // 直播列表已取到而还没有分片：播放器在缓冲，没有错误
        waitUntil { player(live)!!.isCurrentMediaItemLive }
        assertEquals(Player.STATE_BUFFERING, player(live)!!.playbackState)
        assertNull(player(live)!!.playerError)
        assertEquals("正在加载直播...", status(live))
        // Closes this client's socket so it does not outlive the test.
        anchor.socket.disconnect()
    }

    @Test
    fun offlineAnchorGivesPlayerError() {
        // u1002 never sends start-live, so it has no live stream to load.
        val offline = watch("u1002")
        // 404 的播放列表重试三次后报错
        waitUntil(30_000) { player(offline)!!.playerError != null }
        assertEquals("播放错误: Source error", status(offline))
    }

    @Test
    fun missingAnchorIdBuildsNoPlayerAndBackCloses() {
        val activity = watch(null)
        assertEquals("错误：缺少主播ID", status(activity))
        assertNull(player(activity))
        activity.findViewById<Button>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }
}
