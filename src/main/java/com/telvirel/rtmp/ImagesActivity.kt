/*
 * Shows a grid of images fetched from the server's images endpoint. Accounts allowed to stream can
 * also upload a picked image or delete their own. Every network call runs in an IO coroutine and
 * returns to the main thread with runOnUiThread before touching views or the items list, which the
 * grid adapter reads directly. A successful upload or delete ends by calling loadImages again, so
 * the grid is rebuilt from a fresh server list rather than patched locally. Image paths pass
 * through fullUrl before Glide loads them, for both thumbnails and the full-screen preview.
 */
package com.telvirel.rtmp

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 图片墙 Activity
 * 展示上传的图片
 * 点击图片显示大图预览
 */
class ImagesActivity : AppCompatActivity() {

    private lateinit var gridImages: GridView
    private lateinit var tvEmpty: TextView
    private lateinit var btnUpload: Button

    /**
     * Prefix for both the API URLs and the relative image paths the server may return (see
     * fullUrl).
     */
    private val baseUrl = "https://anchor.example"
    private val imagesUrl = "$baseUrl/api/images"
    private val client = OkHttpClient()
    private val gson = Gson()
    /**
     * Backing list for ImageAdapter; it is only cleared and refilled on the main thread in
     * loadImages, so getView never reads a half-built list.
     */
    private val items = ArrayList<ImageItem>()
    /**
     * The adapter reads items lazily, so it can exist before any data arrives and only needs
     * notifyDataSetChanged afterwards.
     */
    private val adapter = ImageAdapter()

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; a cancelled pick yields a null uri and nothing is uploaded.
     */
    private val pickImage: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> uri?.let { uploadImage(it) } }

    /**
     * id is needed for deletion and userId for the ownership check in showPreview; url may be
     * absolute or server-relative.
     */
    private data class ImageItem(val id: String, val userId: String, val username: String, val url: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_images)

        gridImages = findViewById(R.id.gridImages)
        tvEmpty = findViewById(R.id.tvEmpty)
        btnUpload = findViewById(R.id.btnUpload)

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        // 可开播账号：显示上传按钮
        if (UserManager.isLoggedIn() && UserManager.canStream()) {
            // Visibility and the click handler are only set here, so users who cannot stream get
            // no picker entry point from this code.
            btnUpload.visibility = android.view.View.VISIBLE
            findViewById<TextView>(R.id.tvTip).text = "最多20张，超出自动替换最旧的"
            btnUpload.setOnClickListener { pickImage.launch("image/*") }
        }

        gridImages.adapter = adapter
        /**
         * The position indexes items directly, which holds because getCount reports items.size.
         */
        gridImages.setOnItemClickListener { _, _, position, _ ->
            showPreview(items[position])
        }
        loadImages()
    }

    /**
     * Fetches the full list, keeps only JSON objects with a non-empty url, and swaps the result
     * into items on the main thread. A non-2xx reply or a missing body leaves the grid unchanged
     * and shows nothing; only thrown exceptions, from the network or parsing, raise a toast.
     */
    private fun loadImages() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder().url(imagesUrl).get().build()
                val response = client.newCall(request).execute()
                val body = response.body?.string()
                if (response.isSuccessful && body != null) {
                    val json = gson.fromJson(body, JsonObject::class.java)
                    val list = mutableListOf<ImageItem>()
                    if (json.has("data") && json.get("data").isJsonArray) {
                        for (el in json.getAsJsonArray("data")) {
                            if (el.isJsonObject) {
                                val o = el.asJsonObject
                                // An entry without a url cannot be shown, so it is dropped; a
                                // missing _id or userId becomes an empty string, which later
                                // blocks deletion and the owner match.
                                val url = if (o.has("url")) o.get("url").asString else ""
                                if (url.isNotEmpty()) {
                                    list.add(ImageItem(
                                        id = if (o.has("_id")) o.get("_id").asString else "",
                                        userId = if (o.has("userId")) o.get("userId").asString else "",
                                        username = if (o.has("username")) o.get("username").asString else "主播",
                                        url = url
                                    ))
                                }
                            }
                        }
                    }
                    // The empty label and the grid are toggled together, so after each successful
                    // load exactly one of them is visible.
                    runOnUiThread {
                        items.clear()
                        items.addAll(list)
                        adapter.notifyDataSetChanged()
                        tvEmpty.visibility = if (items.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
                        gridImages.visibility = if (items.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread { Toast.makeText(this@ImagesActivity, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * A server path such as "/uploads/a.jpg" becomes baseUrl + "/uploads/a.jpg"; anything starting
     * with "http", including https, is used unchanged.
     */
    private fun fullUrl(url: String): String =
        if (url.startsWith("http")) url else baseUrl + url

    /** 点击图片显示大图预览 */
    private fun showPreview(item: ImageItem) {
        // A full-screen dialog whose only content is the image view, so a tap anywhere on it
        // dismisses the preview.
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val imageView = ImageView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        Glide.with(this).load(fullUrl(item.url)).into(imageView)
        dialog.setContentView(imageView)
        imageView.setOnClickListener { dialog.dismiss() }

        // 仅本人可长按删除
        if (UserManager.isLoggedIn() && UserManager.canStream() && item.userId == UserManager.userId) {
            // Attached only when the signed-in streaming user owns the image; returning true
            // consumes the long press, so the tap-to-dismiss click does not also fire.
            imageView.setOnLongClickListener {
                Toast.makeText(this, "删除中...", Toast.LENGTH_SHORT).show()
                deleteImage(item.id)
                // The dialog closes at once; the outcome arrives later as a toast, and the grid
                // reloads only if the server accepted the delete.
                dialog.dismiss()
                true
            }
        }
        dialog.show()
    }

    private fun deleteImage(id: String) {
        // Items whose server entry lacked _id carry an empty id; returning here keeps a DELETE
        // from being sent to the bare collection URL.
        if (id.isEmpty()) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url("$imagesUrl/$id")
                    .addHeader("Authorization", "Bearer ${UserManager.token}")
                    .delete().build()
                // 只用状态码，响应体立即关闭
                val response = client.newCall(request).execute().also { it.close() }
                runOnUiThread {
                    Toast.makeText(this@ImagesActivity,
                        if (response.isSuccessful) "已删除" else "删除失败", Toast.LENGTH_SHORT).show()
                    // Reloading, rather than removing the item locally, keeps the grid matching
                    // the server's list.
                    if (response.isSuccessful) loadImages()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this@ImagesActivity, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Decodes the picked image at reduced resolution, caps the longer side at 1600 px, re-encodes
     * it as JPEG at quality 85, and posts it as a base64 data URL inside a JSON body. The button
     * stays disabled until a decode failure, the server's reply, or an exception re-enables it on
     * the main thread.
     */
    private fun uploadImage(uri: Uri) {
        btnUpload.isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 读取并压缩图片
                val inputStream = contentResolver.openInputStream(uri)
                // inSampleSize 2 makes the decoder return about half the width and half the
                // height; for example, a 4000x3000 photo decodes to about 2000x1500, a quarter of
                // the pixels.
                val options = BitmapFactory.Options().apply { inSampleSize = 2 }
                val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                inputStream?.close()
                if (bitmap == null) {
                    runOnUiThread { btnUpload.isEnabled = true; Toast.makeText(this@ImagesActivity, "图片读取失败", Toast.LENGTH_SHORT).show() }
                    return@launch
                }
                val maxSize = 1600
                var w = bitmap.width; var h = bitmap.height
                if (w > maxSize || h > maxSize) {
                    // For example, 2000x1500 gives r = 1600/2000 = 0.8, so the bitmap becomes
                    // 1600x1200 with the aspect ratio kept; a 1500x1000 decode is under the cap
                    // and keeps its size.
                    val r = maxSize.toFloat() / maxOf(w, h)
                    w = (w * r).toInt(); h = (h * r).toInt()
                }
                val scaled = Bitmap.createScaledBitmap(bitmap, w, h, true)
                val baos = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                // NO_WRAP keeps the base64 text on one line, so the data URL contains no line
                // breaks.
                val base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
                val dataUrl = "data:image/jpeg;base64,$base64"

                val bodyJson = JsonObject().apply { addProperty("image", dataUrl) }
                val request = Request.Builder()
                    .url(imagesUrl)
                    .addHeader("Authorization", "Bearer ${UserManager.token}")
                    .post(bodyJson.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                val response = client.newCall(request).execute()
                val body = response.body?.string()
                runOnUiThread {
                    btnUpload.isEnabled = true
                    if (response.isSuccessful) {
                        Toast.makeText(this@ImagesActivity, "上传成功", Toast.LENGTH_SHORT).show()
                        loadImages()
                    } else {
                        // On rejection, the server's "msg" field is shown when present; otherwise
                        // a generic failure text is shown.
                        Toast.makeText(this@ImagesActivity, parseMsg(body), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btnUpload.isEnabled = true
                    Toast.makeText(this@ImagesActivity, "上传失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun parseMsg(json: String?): String {
        // A null or empty body makes fromJson return null, and malformed JSON or a non-string msg
        // throws; both fall through to the default message.
        try { val o = gson.fromJson(json, JsonObject::class.java); if (o != null && o.has("msg")) return o.get("msg").asString } catch (_: Exception) {}
        return "操作失败"
    }

    private inner class ImageAdapter : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        /**
         * Ids are just positions, which is enough because the grid is rebuilt on every load and
         * stable ids are not requested.
         */
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup?): android.view.View {
            // Recycled rows are reused; Glide's into replaces any pending load on the reused
            // ImageView, so a thumbnail scrolled out of view does not land in the wrong cell.
            val v = convertView ?: layoutInflater.inflate(R.layout.item_image, parent, false)
            val iv = v.findViewById<ImageView>(R.id.ivThumb)
            val tv = v.findViewById<TextView>(R.id.tvWho)
            val item = items[position]
            tv.text = item.username
            Glide.with(this@ImagesActivity)
                .load(fullUrl(item.url))
                .centerCrop()
                .into(iv)
            return v
        }
    }
}
