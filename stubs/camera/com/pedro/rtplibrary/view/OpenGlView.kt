package com.pedro.rtplibrary.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * 替身（stubs/）：RTMP 摄像头库的预览视图。
 * Robolectric 下 SurfaceView 的 holder 没有 Surface；这里像真实视图一样，在布局出尺寸后
 * 给出有效的 Surface 并回调 surfaceCreated，窗口隐藏或离开窗口时回调 surfaceDestroyed。不做任何绘制。
 */
class OpenGlView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs) {

    private var previewSurface: Surface? = null
    private val callbacks = mutableListOf<SurfaceHolder.Callback>()

    private val surfaceHolder = object : SurfaceHolder {
        override fun addCallback(callback: SurfaceHolder.Callback) { callbacks.add(callback) }
        override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks.remove(callback) }
        override fun isCreating() = false
        @Deprecated("Deprecated in Java")
        override fun setType(type: Int) {}
        // This and the next two setters do nothing. A SurfaceView's own holder resizes the buffer,
        // changes its pixel format or keeps the screen on.
        override fun setFixedSize(width: Int, height: Int) {}
        override fun setSizeFromLayout() {}
        override fun setFormat(format: Int) {}
        override fun setKeepScreenOn(screenOn: Boolean) {}
        override fun lockCanvas(): Canvas? = null
        override fun lockCanvas(dirty: Rect?): Canvas? = null
        override fun unlockCanvasAndPost(canvas: Canvas) {}
        override fun getSurfaceFrame() = Rect(0, 0, width, height)
        override fun getSurface(): Surface? = previewSurface
    }

    override fun getHolder(): SurfaceHolder = surfaceHolder

    /** 替身不绘制预览，画面比例无从体现 */
    fun setKeepAspectRatio(keepAspectRatio: Boolean) {}

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        createSurface()
        // surfaceChanged always gets format 0 here instead of the surface's real pixel format.
        callbacks.toList().forEach { it.surfaceChanged(surfaceHolder, 0, w, h) }
    }

    /** 窗口隐藏（应用进入后台）时销毁 Surface，重新显示时再创建 */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) createSurface() else destroySurface()
    }

    override fun onDetachedFromWindow() {
        destroySurface()
        super.onDetachedFromWindow()
    }

    private fun createSurface() {
        if (previewSurface != null || width <= 0 || height <= 0) return
        previewSurface = Surface(SurfaceTexture(0))
        callbacks.toList().forEach { it.surfaceCreated(surfaceHolder) }
    }

    private fun destroySurface() {
        previewSurface?.let { s ->
            callbacks.toList().forEach { it.surfaceDestroyed(surfaceHolder) }
            s.release()
            previewSurface = null
        }
    }
}
