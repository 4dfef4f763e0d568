/*
 * Robolectric tests for the anchor's live room against StubServer, which also takes the RTMP push
 * and can refuse or drop it through /_stub/rtmp. Each test signs in as the anchor, grants camera
 * and microphone, registers a back and a front camera, then starts LiveRoomActivity; goLive waits
 * until the start comment and a kbps bitrate show. The tests read the activity's private state
 * (comment list, RTMP camera, timers, media player) through field, drive the side menu through
 * menu, and use LiveClient viewers for the socket side of comments, moderation and settings.
 */
package com.telvirel.rtmp

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.rtplibrary.rtmp.RtmpCamera2
import com.telvirel.rtmp.network.SocketManagerSimple
import com.telvirel.rtmp.StubServer.waitUntil
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LiveRoomActivityTest {

    /**
     * Every viewer made through viewer is kept here so tearDown can close its socket.
     */
    private val viewers = mutableListOf<LiveClient>()
    private lateinit var controller: ActivityController<LiveRoomActivity>
    private lateinit var activity: LiveRoomActivity

    @Before
    fun setUp() {
        StubServer.start()
        StubServer.signIn("anchor@example.com", "anchor123")
        val app = RuntimeEnvironment.getApplication()
        // 设备：已授予相机和麦克风权限，有前后两个摄像头
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Camera ids 0 and 1 are registered as back and front; the activity is expected to open on
        // the front one.
        listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT).forEach { (id, facing) ->
            val characteristics = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(cameraManager).addCamera(id, characteristics)
        }
    }

    @After
    fun tearDown() = viewers.forEach { it.socket.disconnect() }

    private fun viewer(userId: String = "u2001", username: String = "观众小红") =
        LiveClient(userId, username).also { viewers.add(it) }

    private fun comments(): List<Comment> = field(activity, "commentsList")

    private fun hasComment(text: String) = comments().any { it.content == text }

    /**
     * The camera sits two levels deep, in the private rtmpCamera field of the private rtmpManager.
     */
    private fun camera(): RtmpCamera2 = field(field(activity, "rtmpManager"), "rtmpCamera")

    private fun networkStatus() = activity.findViewById<TextView>(R.id.tvNetworkStatus).text.toString()

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    private fun startLiveRoom() {
        controller = Robolectric.buildActivity(LiveRoomActivity::class.java).setup()
        activity = controller.get()
    }

    private fun goLive() {
        startLiveRoom()
        // The start comment alone is not enough; the network status must also show a bitrate in
        // kbps.
        waitUntil(15_000) { hasComment("🎉 直播正式开始！观众可以观看了") && networkStatus().endsWith("kbps") }
    }

    private fun menu(id: Int) {
        // Every item sits in the side menu, so More is clicked first.
        activity.findViewById<TextView>(R.id.btnMore).performClick()
        activity.findViewById<TextView>(id).performClick()
    }

    /** 评论列表中内容为 content 的一行（语音评论用 null） */
    private fun row(content: String?): View {
        // A missing row gives -1 here, and the !! below then fails the test.
        val position = comments().indexOfFirst { if (content == null) it.isVoiceComment else it.content == content }
        val list = activity.findViewById<RecyclerView>(R.id.rvComments)
        // Measuring and laying out at 1080x2000 makes RecyclerView bind view holders; without a
        // layout pass none exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun goingLivePushesToRtmpListenerAndMarksAnchorLive() {
        goLive()
        assertTrue(camera().isStreaming)
        assertTrue(camera().isOnPreview)
        assertEquals(CameraHelper.Facing.FRONT, camera().cameraFacing)
        val home = String(StubServer.get("/"))
        // The home page escapes quotes as &#34;, so the expected call is matched in that escaped
        // form.
        assertTrue(home.contains("LiveApp.watchLive(&#34;u1001&#34;, &#34;主播小明的直播间&#34;)"))
    }

    @Test
    fun refusedOrDroppedPushSchedulesRetry() {
        // The RTMP endpoint refuses pushes before the screen opens.
        StubServer.post("/_stub/rtmp", JSONObject().put("accept", false))
        startLiveRoom()
        waitUntil(15_000) { hasComment("❌ 推流失败，正在重连...") }
        // A pending retry shows as a non-null private timer.
        assertTrue(field<Any?>(activity, "reconnectTimer") != null)

        // 端口重新开放后，第一次重连（5 秒后）推流成功
        StubServer.post("/_stub/rtmp", JSONObject().put("accept", true))
        waitUntil(20_000) { hasComment("🔄 正在尝试重连... (1/20)") && camera().isStreaming && networkStatus().endsWith("kbps") }

        // Counts the plain retry comments, which differ from the numbered (1/20) form, before the
        // push is dropped.
        val retries = comments().count { it.content == "🔄 正在尝试重连..." }
        StubServer.post("/_stub/rtmp", JSONObject().put("drop", true))
        waitUntil { comments().count { it.content == "🔄 正在尝试重连..." } > retries }
        assertFalse(camera().isStreaming)
    }

    @Test
    fun pushDroppedWithNetworkLostResumesWhenNetworkReturns() {
        goLive()
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The activity registers exactly one network callback; single fails otherwise.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        val network = connectivity.activeNetwork!!
        // The active network is reported lost before the push drops, so the activity must wait
        // instead of retrying.
        callback.onLost(network)
        StubServer.post("/_stub/rtmp", JSONObject().put("drop", true))
        waitUntil { hasComment("⚠️ 网络已断开，等待网络恢复后自动重连...") }
        assertFalse(camera().isStreaming)

        callback.onAvailable(network)
        waitUntil { hasComment("📶 网络已恢复，正在重新连接...") && camera().isStreaming }
    }

    @Test
    fun losingWifiWhileMobileDataStaysKeepsReconnecting() {
        goLive()
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Wi-Fi 断开，活动网络（移动数据）仍在
        shadowOf(connectivity).networkCallbacks.single().onLost(ShadowNetwork.newInstance(7))
        StubServer.post("/_stub/rtmp", JSONObject().put("drop", true))
        waitUntil { hasComment("🔄 正在尝试重连...") }
        // Retrying goes on and the offline waiting message never appears.
        assertFalse(hasComment("⚠️ 网络已断开，等待网络恢复后自动重连..."))
    }

    @Test
    fun pushResumesWhenAppReturnsFromBackground() {
        goLive()
        val window = activity.window.decorView
        // 进入后台：窗口管理器隐藏窗口，预览 Surface 销毁，推流停止
        controller.pause().stop()
        window.dispatchWindowVisibilityChanged(View.GONE)
        waitUntil { !camera().isStreaming }
        controller.restart().resume()
        // Making the window visible again rebuilds the preview surface, which is where the push
        // restarts.
        window.dispatchWindowVisibilityChanged(View.VISIBLE)
        waitUntil { camera().isStreaming && camera().isOnPreview }
        // Surface 重建时已重新推流：断开时安排的重连不再打断它
        Thread.sleep(6_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(hasComment("🔄 正在尝试重连... (1/20)"))
        assertTrue(camera().isStreaming)
    }

    @Test
    fun viewerCommentShowsAndAnchorCommentReachesViewer() {
        goLive()
        val viewer = viewer()
        // The viewer count confirms the viewer is in the room before it comments.
        waitUntil { activity.findViewById<TextView>(R.id.tvViewerCount).text == "观众: 1" }
        viewer.comment("主播好")
        waitUntil { hasComment("主播好") }
        // The name is shown with a full-width colon appended.
        assertEquals("观众小红：", row("主播好").findViewById<TextView>(R.id.tvUserName).text)
        assertEquals("主播好", row("主播好").findViewById<TextView>(R.id.tvComment).text)

        activity.findViewById<EditText>(R.id.etCommentInput).setText("欢迎")
        activity.findViewById<Button>(R.id.btnSendComment).performClick()
        waitUntil { viewer.received("new-comment").any { it.getString("content") == "欢迎" } }
        // The viewer receives the anchor's comment tagged with the anchor's user id.
        assertEquals("u1001", viewer.received("new-comment").last().getString("fromUserId"))
    }

    @Test
    fun emptyCommentIsRefused() {
        goLive()
        // Whitespace only is refused like an empty field.
        activity.findViewById<EditText>(R.id.etCommentInput).setText("   ")
        activity.findViewById<Button>(R.id.btnSendComment).performClick()
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun voiceCommentPlaysWithPushAudioOffAndMutedMicrophoneStaysMuted() {
        val url = "https://anchor.example/voice/1.m4a"
        // 设备的媒体栈：这段语音长 2 秒
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(2000, 0))
        goLive()
        // Toggling twice returns the microphone to on, so the push audio starts unmuted.
        menu(R.id.btnMicrophoneMenu)
        assertEquals("麦克风 🔇", activity.findViewById<TextView>(R.id.btnMicrophoneMenu).text)
        menu(R.id.btnMicrophoneMenu)
        assertEquals("麦克风 🎤", activity.findViewById<TextView>(R.id.btnMicrophoneMenu).text)
        assertFalse(camera().isAudioMuted)

        viewer().emit("voice-comment", JSONObject().put("url", url).put("duration", "2\""))
        waitUntil { comments().any { it.isVoiceComment } && field<MediaPlayer?>(activity, "mediaPlayer")?.isPlaying == true }
        // While the voice plays, its row shows pause and the push audio is muted.
        assertEquals("⏸", row(null).findViewById<Button>(R.id.btnPlayVoice).text)
        assertTrue(camera().isAudioMuted)
        // The player field going back to null marks the end of playback.
        waitUntil { field<MediaPlayer?>(activity, "mediaPlayer") == null }
        assertEquals("▶", row(null).findViewById<Button>(R.id.btnPlayVoice).text)
        assertFalse(camera().isAudioMuted)

        // 麦克风关闭时，语音播完也不恢复推流音频
        menu(R.id.btnMicrophoneMenu)
        // Replays the same voice row by tapping its button.
        row(null).findViewById<Button>(R.id.btnPlayVoice).performClick()
        waitUntil { field<MediaPlayer?>(activity, "mediaPlayer") == null }
        assertTrue(camera().isAudioMuted)
    }

    @Test
    fun leavingDuringVoiceCommentRestoresPushAudio() {
        val url = "https://anchor.example/voice/3.m4a"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(2000, 0))
        goLive()
        viewer().emit("voice-comment", JSONObject().put("url", url).put("duration", "2\""))
        waitUntil { field<MediaPlayer?>(activity, "mediaPlayer")?.isPlaying == true }
        // Pausing mid-playback must unmute the push and clear the playing flag.
        controller.pause()
        assertFalse(camera().isAudioMuted)
        assertFalse(field<Boolean>(activity, "isPlayingVoice"))
    }

    @Test
    fun voiceCommentsSwitchedOffAreNotDelivered() {
        goLive()
        val viewer = viewer()
        menu(R.id.btnVoiceCommentMenu)
        assertEquals("语音评论 🔇", activity.findViewById<TextView>(R.id.btnVoiceCommentMenu).text)
        // The setting change reaches viewers before they try to send.
        waitUntil { viewer.received("voice-comment-setting-changed").any { !it.getBoolean("allowVoiceComment") } }
        viewer.emit("voice-comment", JSONObject().put("url", "https://anchor.example/voice/2.m4a").put("duration", "1\""))
        // This text comment follows the voice event on the same socket and is waited for, so the
        // voice event has had its chance to arrive.
        viewer.comment("语音发不出去")
        waitUntil { hasComment("语音发不出去") }
        assertFalse(comments().any { it.isVoiceComment })
    }

    private fun moderate(content: String, option: Int) {
        // Long-pressing a comment row opens the moderation list; the tests use option 0 to mute, 2
        // to kick and 3 to lift a kick.
        row(content).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, option, option.toLong())
    }

    @Test
    fun mutedViewerCommentsAreDropped() {
        goLive()
        val viewer = viewer()
        viewer.comment("第一条")
        waitUntil { hasComment("第一条") }
        moderate("第一条", 0)
        waitUntil { hasComment("🚫 观众小红 已被主播禁言") }
        // Exactly one user-muted event reaches the muted viewer.
        assertEquals("u2001", viewer.received("user-muted").single().getString("userId"))
        viewer.comment("禁言中")
        // A second viewer's comment is the marker: once it shows, the muted comment sent before it
        // would have shown too.
        val other = viewer("u2002", "路人")
        other.comment("别人还能说")
        waitUntil { hasComment("别人还能说") }
        assertFalse(hasComment("禁言中"))
    }

    @Test
    fun kickedViewerIsPutOutAndRefusedUntilUnkicked() {
        goLive()
        val viewer = viewer()
        viewer.comment("我来了")
        waitUntil { hasComment("我来了") }
        moderate("我来了", 2)
        waitUntil { hasComment("👢 观众小红 已被踢出直播间") && activity.findViewById<TextView>(R.id.tvViewerCount).text == "观众: 0" }
        // A kicked viewer trying to rejoin is refused.
        viewer.joinRoom()
        waitUntil { viewer.received("join-refused").isNotEmpty() }

        moderate("我来了", 3)
        waitUntil { hasComment("🔓 观众小红 已解除踢出限制，可以重新进入直播间") }
        viewer.joinRoom()
        // Two room-joined events: one from the LiveClient constructor and one from this rejoin.
        waitUntil { viewer.received("room-joined").size == 2 }
    }

    @Test
    fun shareDialogHoldsQrCodeAndCopiesLink() {
        goLive()
        menu(R.id.btnShareMenu)
        val dialog = ShadowDialog.getLatestDialog()
        // The QR code is shown as a bitmap.
        assertTrue(dialog.findViewById<ImageView>(R.id.ivQRCode).drawable is BitmapDrawable)
        dialog.findViewById<Button>(R.id.btnCopyLink).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied link carries the anchor id and the percent-encoded room title.
        assertEquals("https://audience.live.example/audience.html?anchorId=u1001&title=%E6%88%91%E7%9A%84%E7%9B%B4%E6%92%AD%E9%97%B4-%E9%BE%99%E8%99%8E%E6%96%97",
            clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun menuSwitchesCameraAndBeauty() {
        goLive()
        menu(R.id.btnSwitchCameraMenu)
        assertEquals(CameraHelper.Facing.BACK, camera().cameraFacing)
        // Choosing a menu item also closes the side menu.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llSideMenu).visibility)
        menu(R.id.btnBeautyMenu)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llBeautyStatus).visibility)
        // Beauty is switched on at 50%.
        assertEquals("美颜 50%", activity.findViewById<TextView>(R.id.tvBeautyStatus).text)
    }

    @Test
    fun endingLiveSendsEndLiveAndReturnsHome() {
        goLive()
        val camera = camera()
        menu(R.id.btnEndLiveMenu)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnConfirm).performClick()
        // Confirming the end opens MainActivity and finishes the room.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        assertFalse(camera.isStreaming)
        // The home page stops listing u1001 once the server handles the end.
        waitUntil { !String(StubServer.get("/")).contains("u1001") }
        // 主动断开的评论连接不再自动重连
        controller.destroy()
        // Half a second of real time plus four seconds of looper time give any reconnect timer the
        // chance to run.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // The comment socket held by SocketManagerSimple must stay inactive.
        assertFalse(field<io.socket.client.Socket>(SocketManagerSimple.getInstance(activity), "socket").isActive)
    }

    @Test
    fun signInElsewhereOpensEndDialog() {
        goLive()
        // A second client binds the anchor's own user id, as if signed in on another device.
        viewer("u1001", "主播")
        // Waits for the end dialog, recognized by its confirm button.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.btnConfirm) != null }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
