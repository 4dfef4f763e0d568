/*
 * Robolectric tests for the image wall against StubServer: the empty state, listing with owner
 * names, a streamer's scaled upload, a refused upload and deletion by the owner. Other accounts
 * upload through the HTTP API with uploadByApi, while the device's own upload goes through
 * pickAndUpload, which fakes the system picker result and the content behind it. Grid rows and the
 * preview dialog are read back through the adapter and ShadowDialog.
 */
package com.telvirel.rtmp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.telvirel.rtmp.StubServer.waitUntil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImagesActivityTest {

    @Before
    fun setUp() = StubServer.start()

    private fun png(width: Int, height: Int): ByteArray =
        ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** 另一台设备上的主播经接口上传一张图片，返回图片 id */
    private fun uploadByApi(email: String, password: String): String {
        // The token is read from the second element of the reply pair, the parsed JSON body.
        val token = StubServer.post("/api/login", JSONObject().put("email", email).put("password", password)).second.getString("token")
        // Sent as a data URL carrying the PNG in base64 without line breaks.
        val image = "data:image/png;base64," + Base64.encodeToString(png(8, 8), Base64.NO_WRAP)
        return StubServer.post("/api/images", JSONObject().put("image", image), token).second.getJSONObject("data").getString("_id")
    }

    private fun open(): ImagesActivity = Robolectric.buildActivity(ImagesActivity::class.java).setup().get()

    private fun grid(activity: ImagesActivity) = activity.findViewById<GridView>(R.id.gridImages)

    private fun owners(activity: ImagesActivity): List<String> = (0 until grid(activity).adapter.count).map {
        // getView with a null convertView builds a fresh row for each position, so no layout pass
        // is needed to read owner names.
        grid(activity).adapter.getView(it, null, grid(activity)).findViewById<TextView>(R.id.tvWho).text.toString()
    }

    /** 点第一张图片，返回全屏预览中的大图 */
    private fun preview(activity: ImagesActivity): ImageView {
        grid(activity).performItemClick(null, 0, 0)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The large image is the dialog's only content view, the first child of
        // android.R.id.content.
        return dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ImageView
    }

    /** 点 upload，再在系统的选图界面里选中 bytes */
    private fun pickAndUpload(activity: ImagesActivity, bytes: ByteArray) {
        val uri = Uri.parse("content://media/external/images/media/1")
        // The picked URI resolves to the given bytes, so the activity reads them as if they came
        // from the gallery.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        activity.findViewById<Button>(R.id.btnUpload).performClick()
        // The upload button must start a GET_CONTENT picker; its result is then delivered with the
        // registered URI.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun gridShowsServerImagesWithOwnersAndOpensPreview() {
        val empty = open()
        // Before any upload the server holds no images, so the empty label must appear.
        waitUntil { empty.findViewById<TextView>(R.id.tvEmpty).visibility == View.VISIBLE }

        uploadByApi("anchor@example.com", "anchor123")
        uploadByApi("anchor2@example.com", "anchor456")
        StubServer.signIn("viewer@example.com", "viewer123")
        val activity = open()
        waitUntil { grid(activity).adapter.count == 2 }
        // The later upload, by the second anchor, is listed first.
        assertEquals(listOf("主播小刚", "主播小明"), owners(activity))
        // Signed in as a viewer, the upload button is hidden.
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnUpload).visibility)

        // 不是图片的主人：大图预览长按不能删除
        assertFalse(preview(activity).performLongClick())
    }

    @Test
    fun streamerUploadsScaledJpegAndGridReloads() {
        StubServer.signIn("anchor@example.com", "anchor123")
        val activity = open()
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btnUpload).visibility)
        assertEquals("最多20张，超出自动替换最旧的", activity.findViewById<TextView>(R.id.tvTip).text)

        pickAndUpload(activity, png(4000, 1000))
        waitUntil { ShadowToast.getTextOfLatestToast() == "上传成功" && grid(activity).adapter.count == 1 }
        assertEquals(listOf("主播小明"), owners(activity))
        // 服务器收到的是 JPEG：按 2 抽样为 2000x500，再缩到最长边 1600
        val list = String(StubServer.get("/api/images"))
        val url = JSONObject(list).getJSONArray("data").getJSONObject(0).getString("url")
        val jpeg = StubServer.get(url)
        val image = ImageIO.read(ByteArrayInputStream(jpeg))
        // From 2000x500, bringing the long side to 1600 divides by 1.25, so 500 becomes 400.
        assertEquals(1600 to 400, image.width to image.height)
    }

    @Test
    fun refusedUploadShowsServerMsg() {
        // A token the server does not accept, saved straight into UserManager so the activity
        // sends it with the upload.
        UserManager.saveLogin("expired-token", "u1001", "主播小明", true)
        val activity = open()
        pickAndUpload(activity, png(10, 10))
        waitUntil { ShadowToast.getTextOfLatestToast() == "请先登录" }
        // After the refusal the upload button must be usable again.
        assertTrue(activity.findViewById<Button>(R.id.btnUpload).isEnabled)
    }

    @Test
    fun ownerDeletesByLongPressInPreview() {
        uploadByApi("anchor@example.com", "anchor123")
        StubServer.signIn("anchor@example.com", "anchor123")
        val activity = open()
        waitUntil { grid(activity).adapter.count == 1 }
        // Unlike the viewer case, the owner's long press is handled and deletes the image.
        assertTrue(preview(activity).performLongClick())
        waitUntil { ShadowToast.getTextOfLatestToast() == "已删除" && activity.findViewById<TextView>(R.id.tvEmpty).visibility == View.VISIBLE }
    }
}
