/*
 * Wraps a library camera-and-RTMP streamer around an OpenGL preview view and passes its connection
 * events on to an optional listener. A caller runs initialize first: it checks the surface, picks
 * a camera id and builds the streamer with this object as its connection checker. Then
 * startPreview and startStream can run. startStream prepares the audio and video encoders,
 * restarts the preview at the encoder size, resizes the preview view and sends the stream command
 * to a URL made of a base plus the user id. The isStreaming field is written both by the stream
 * methods and by the RTMP callbacks. release stops the preview, then the stream, then drops the
 * streamer.
 */
package com.telvirel.rtmp

import android.content.Context
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.rtplibrary.rtmp.RtmpCamera2
import com.pedro.rtplibrary.view.OpenGlView
import net.ossrs.rtmp.ConnectCheckerRtmp

/**
 * RTMP 推流管理类
 * 
 * 功能：负责 RTMP 推流相关功能，包括连接管理、流控制
 */
class RtmpManager : ConnectCheckerRtmp {

    /**
     * Fixed encoder and server settings. The server base ends with a slash, so startStream appends
     * the user id directly.
     */
    companion object {
        private const val TAG = "RtmpManager"

        // RTMP 服务器地址
        private const val RTMP_SERVER_BASE = "rtmp://push.live.example:1936/live/"

        // 备用服务器地址
        private const val RTMP_BACKUP_BASE = "rtmp://push.live.example:1936/live"

        // 视频参数
        private const val VIDEO_WIDTH = 1080          // 视频宽度
        /**
         * The same 1080x1152 size is passed both to prepareVideo and to the restarted preview in
         * startStream.
         */
        private const val VIDEO_HEIGHT = 1152         // 视频高度
        private const val VIDEO_FPS = 30              // 帧率
        private const val VIDEO_BITRATE = 2_560_000   // 码率
        /**
         * The interval is in seconds, so at 30 fps a keyframe comes every 2 * 30 = 60 frames,
         * which matches the GOP log line in startStream.
         */
        private const val IFRAME_INTERVAL = 2         // 关键帧间隔（秒）

        // 音频参数
        private const val AUDIO_BITRATE = 128 * 1024  // 音频码率 128kbps
        /**
         * AUDIO_BITRATE above works out to 128 * 1024 = 131072 bps, which is passed to
         * prepareAudio along with this rate and the stereo flag.
         */
        private const val AUDIO_SAMPLE_RATE = 44100   // 采样率 44.1kHz
        private const val AUDIO_IS_STEREO = true      // 立体声
    }

    // 媒体组件
    private var surfaceView: OpenGlView? = null

    /**
     * Stays null until initialize passes all its surface checks, and release sets it back to null.
     * The public methods either return early on null or use safe calls, so they do nothing without
     * it.
     */
    private var rtmpCamera: RtmpCamera2? = null
    
    // 上下文
    private var context: Context? = null

    // 状态管理
    private var isStreaming = false  // 内部使用的推流状态
    /**
     * Set by startStream before its surface checks; in the shown code it is used only to build the
     * stream URL.
     */
    private var userId: String? = null
    /**
     * Starts true, so initialize looks for a front camera first. switchCamera flips it, and
     * startStream turns it into the preview facing.
     */
    private var isCameraFront = true  // 当前摄像头状态：true=前置, false=后置
    /**
     * Read by setAudioEnabled so that a mute set here wins over a later request to enable audio.
     */
    private var isMicrophoneMuted = false
    /**
     * Computed in initialize and switchCamera and written to the log; the shown code does not pass
     * it to the streamer.
     */
    private var cameraId: String = ""  // 当前摄像头ID

    // 预览宽度相对目标高度的比例
    private val cropWidthFactor = 0.95f

    // 回调接口
    interface StreamListener {
        /**
         * onConnectionFailed receives both local failures (surface checks, encoder setup, camera
         * switch) and reasons reported by the RTMP connection. onDisconnect comes from stopStream
         * or from onDisconnectRtmp.
         */
        fun onConnectionSuccess()
        fun onConnectionFailed(reason: String)
        fun onDisconnect()
        fun onNewBitrate(bitrate: Long)
    }

    /**
     * Optional; every call goes through a safe call, so passing null just silences all callbacks.
     */
    private var streamListener: StreamListener? = null

    /**
     * 初始化 RTMP 推流器
     */
    fun initialize(context: Context, surfaceView: OpenGlView, streamListener: StreamListener? = null) {
        // These fields are stored before the surface checks, so they stay set even when initialize
        // returns early without creating the streamer.
        this.streamListener = streamListener
        this.surfaceView = surfaceView
        this.context = context

        // 🎯 预览：不保持比例，拉伸铺满
        surfaceView.setKeepAspectRatio(false)
        // 🔥 裁剪左右黑边（仅影响预览控件尺寸）
        applyCenterCropPreview(surfaceView)
        // The crop sizing is posted to the view and runs later, so this log line comes before any
        // resize takes effect.
        android.util.Log.d(TAG, "📐 预览: keepAspectRatio=false(填满无黑边) + 顶部滑块可拖动调宽修正比例")
        
        // The holder, the surface and its validity are checked in that order. Each failure reports
        // to the listener and returns with rtmpCamera still null, so later calls refuse to run.
        try {
            // 检查Surface状态
            if (surfaceView.holder == null) {
                android.util.Log.e(TAG, "❌ SurfaceHolder为null")
                streamListener?.onConnectionFailed("SurfaceHolder为null")
                return
            }
            
            if (surfaceView.holder.surface == null) {
                android.util.Log.e(TAG, "❌ Surface为null")
                streamListener?.onConnectionFailed("Surface为null")
                return
            }
            
            if (!surfaceView.holder.surface.isValid) {
                android.util.Log.e(TAG, "❌ Surface无效")
                streamListener?.onConnectionFailed("Surface无效")
                return
            }
            
            android.util.Log.d(TAG, "✅ Surface检查通过，开始创建RTMP推流器")
            
            // 通过 CameraManager 查找摄像头ID
            val cameraManager = context.getSystemService(android.content.Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
            
            // 获取初始摄像头ID
            cameraId = if (isCameraFront) {
                // 查找前置摄像头
                val frontCamera = cameraManager.cameraIdList.firstOrNull { id ->
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    val facing = characteristics.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING)
                    facing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
                }
                // Takes the first id whose LENS_FACING is front, otherwise the first id in the
                // list. If the device lists no cameras, [0] throws and the catch below reports an
                // initialization failure.
                frontCamera ?: cameraManager.cameraIdList[0]
            } else {
                // 查找后置摄像头
                val backCamera = cameraManager.cameraIdList.firstOrNull { id ->
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    val facing = characteristics.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING)
                    facing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
                }
                // Same lookup for a back-facing lens, with the same fallback to the first id.
                backCamera ?: cameraManager.cameraIdList[0]
            }
            
            android.util.Log.d(TAG, "📷 摄像头ID: $cameraId (${if (isCameraFront) "前置" else "后置"})")
            
            // 使用RtmpCamera2
            rtmpCamera = RtmpCamera2(surfaceView, this)
            
            // The streamer was built with this object as its connection checker, so the *Rtmp
            // overrides below receive its events. No preview is started here.
            android.util.Log.d(TAG, "✅ RTMP 推流器初始化完成")
            android.util.Log.d(TAG, "📷 当前摄像头: ${if (isCameraFront) "前置" else "后置"}")
            android.util.Log.d(TAG, "🔧 RtmpCamera2初始化完成,等待推流时启动预览")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "❌ RTMP 推流器初始化失败", e)
            streamListener?.onConnectionFailed("初始化失败: ${e.message}")
        }
    }

    /**
     * 立即及延迟多次应用预览裁剪尺寸，确保布局完成后仍然生效。
     */
    private fun applyCenterCropPreview(view: OpenGlView) {
        // One Runnable is posted now and again after 800, 2000 and 4000 ms. Each run measures the
        // parent again, so a later run picks up real sizes once layout has given the parent
        // nonzero dimensions.
        val crop = Runnable { applyCropSize(view) }
        view.post(crop)
        view.postDelayed(crop, 800L)
        view.postDelayed(crop, 2000L)
        view.postDelayed(crop, 4000L)
    }

    /**
     * 基于父容器（FrameLayout）真实尺寸与放大系数动态调整预览控件尺寸。
     * 返回实际应用宽度(px)，失败时返回 0。
     */
    private fun applyCropSize(view: OpenGlView): Int {
        // Example with a 1080x2400 parent: targetH = (2400 * 1.02).toInt() = 2448, and targetW =
        // (2448 * 0.95).toInt() = 2325. That is wider than 1080, so it is kept, and the centred
        // view spills past both sides of the parent. With a 2400x1080 parent, targetW starts at
        // 1045, which is below 2400, so it becomes (2400 * 1.02).toInt() = 2448.
        return try {
            val parent = view.parent as? android.view.ViewGroup
            val pw = parent?.width ?: 0
            val ph = parent?.height ?: 0
            val (screenW, screenH) = if (pw > 0 && ph > 0) pw.toFloat() to ph.toFloat() else {
                val dm = view.resources.displayMetrics
                dm.widthPixels.toFloat() to dm.heightPixels.toFloat()
            }
            // This return exits the whole function with 0, which is the same result as an
            // exception.
            if (screenW <= 0 || screenH <= 0) return 0
            val uiScale = 1.02f // 放大系数
            val targetH = (screenH * uiScale).toInt()
            var targetW = (targetH * cropWidthFactor).toInt()
            if (targetW < screenW) targetW = (screenW * uiScale).toInt()
            // The parameters are FrameLayout ones with centre gravity, and each run replaces the
            // view's layout parameters with a new object.
            val lp = android.widget.FrameLayout.LayoutParams(targetW, targetH)
            lp.gravity = android.view.Gravity.CENTER
            view.layoutParams = lp
            // The scale is reset to 1 so that only the layout size enlarges the view.
            view.scaleX = 1f
            view.scaleY = 1f
            targetW
        } catch (e: Exception) {
            android.util.Log.e(TAG, "应用裁剪尺寸失败", e)
            0
        }
    }

    /**
     * 记录当前编码器配置
     */
    private fun optimizeEncoderForLowPower() {
        // Only writes log lines. The figures in them are fixed text and are not built from the
        // constants.
        android.util.Log.d(TAG, "✅ 4G极致丝滑模式：1080x1152, 2500kbps, 30fps, GOP=2s")
        android.util.Log.d(TAG, "🎯 4G极致：超低流量+超低延迟+绝对丝滑")
        android.util.Log.d(TAG, "📋 编码配置：H.264 Baseline Profile（兼容性最好，适合4G低延迟）")
    }
    
    /**
     * 启动预览
     */
    fun startPreview() {
        // Starts the preview with the library's no-argument form. startStream later restarts it
        // with an explicit facing and size.
        try {
            if (rtmpCamera == null) {
                android.util.Log.e(TAG, "❌ RtmpCamera1为null，无法启动预览")
                streamListener?.onConnectionFailed("RtmpCamera1为null")
                return
            }
            
            val holder = surfaceView?.holder
            // Fails if the holder or its surface is null, or if the surface is not valid. Each
            // case is reported to the listener.
            if (holder?.surface == null || holder.surface.isValid != true) {
                android.util.Log.e(TAG, "❌ Surface无效，无法启动预览")
                streamListener?.onConnectionFailed("Surface无效")
                return
            }
            
            // 确保SurfaceView可见
            surfaceView?.visibility = android.view.View.VISIBLE
            
            // 启动预览
            android.util.Log.d(TAG, "🎥 启动摄像头预览...")
            rtmpCamera?.startPreview()
            android.util.Log.d(TAG, "✅ 预览启动命令已发送")
            
            // 🔍 诊断：检查预览初始状态
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // Runs 500 ms later on the main looper and only logs the view's size.
                android.util.Log.d(TAG, "🔍 检查预览状态...")
                android.util.Log.d(TAG, "   SurfaceView宽度: ${surfaceView?.width}")
                android.util.Log.d(TAG, "   SurfaceView高度: ${surfaceView?.height}")
            }, 500)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "❌ 启动预览失败", e)
            streamListener?.onConnectionFailed("预览启动失败: ${e.message}")
        }
    }
    
    /**
     * 停止预览
     */
    fun stopPreview() {
        // Does nothing when the streamer is null. Errors are logged and not reported to the
        // listener.
        try {
            if (rtmpCamera != null) {
                android.util.Log.d(TAG, "🛑 正在停止预览...")
                rtmpCamera?.stopPreview()
                android.util.Log.d(TAG, "✅ 视频预览已停止")
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "❌ 停止预览失败", e)
            e.printStackTrace()
        }
    }
    
    /**
     * 切换摄像头（前置/后置）
     */
    fun switchCamera() {
        // Returns silently with only a log line when initialize has not created the streamer.
        if (rtmpCamera == null) {
            android.util.Log.e(TAG, "❌ 推流器未初始化，无法切换摄像头")
            return
        }
        
        try {
            // The flag is flipped before the library call so the log shows the target camera. If
            // the switch throws, the flag is flipped back and the exception is rethrown to the
            // outer catch, which reports it.
            isCameraFront = !isCameraFront
            android.util.Log.d(TAG, "🔄 切换到${if (isCameraFront) "前置" else "后置"}摄像头")
            
            // 直接调用 rtmpCamera 的切换方法；失败时摄像头未变，恢复朝向标志
            try {
                rtmpCamera?.switchCamera()
            } catch (e: Exception) {
                isCameraFront = !isCameraFront
                throw e
            }

            // 更新 cameraId
            val cameraManager = context?.getSystemService(android.content.Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
            // Repeats the lookup from initialize for the new facing. An empty camera list or a
            // null context throws here, and the outer catch reports it.
            cameraId = if (isCameraFront) {
                val frontCamera = cameraManager.cameraIdList.firstOrNull { id ->
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    val facing = characteristics.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING)
                    facing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
                }
                frontCamera ?: cameraManager.cameraIdList[0]
            } else {
                val backCamera = cameraManager.cameraIdList.firstOrNull { id ->
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    val facing = characteristics.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING)
                    facing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
                }
                backCamera ?: cameraManager.cameraIdList[0]
            }
            
            android.util.Log.d(TAG, "📷 新摄像头ID: $cameraId")
            android.util.Log.d(TAG, "✅ 摄像头切换完成")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "❌ 切换摄像头失败", e)
            streamListener?.onConnectionFailed("切换摄像头失败: ${e.message}")
        }
    }
    
    /**
     * 开始推流
     */
    fun startStream(userId: String): Boolean {
        // Order: check the streamer and the surface, prepare audio, prepare video, restart the
        // preview, then send the stream command. Every failure path calls onConnectionFailed and
        // returns false, except a video failure that audio makes up for.
        if (rtmpCamera == null) {
            android.util.Log.e(TAG, "❌ RTMP 推流器未初始化")
            streamListener?.onConnectionFailed("推流器未初始化")
            return false
        }
        
        this.userId = userId
        
        try {
            android.util.Log.d(TAG, "🎬 开始推流流程...")
            
            // 提前检查Surface状态
            val surfaceCheck = surfaceView?.holder?.surface
            if (surfaceCheck == null) {
                android.util.Log.e(TAG, "❌ SurfaceHolder.surface为null，无法启动预览")
                streamListener?.onConnectionFailed("Surface未准备好")
                return false
            }
            
            // The !! holds because a non-null surface from the safe-call chain above implies that
            // surfaceView is non-null.
            if (!surfaceView!!.holder.surface.isValid) {
                android.util.Log.e(TAG, "❌ Surface无效，无法启动预览")
                streamListener?.onConnectionFailed("Surface无效")
                return false
            }
            
            // 1. PrepareAudio
            android.util.Log.d(TAG, "🔧 步骤2：准备音频编码器...")
            // Arguments are the bitrate, sample rate, stereo flag, echo cancel and noise
            // suppressor. A null streamer gives false. An exception returns from startStream at
            // once, without trying video.
            val audioPrepared = try {
                rtmpCamera?.prepareAudio(
                    AUDIO_BITRATE,      // 音频码率
                    AUDIO_SAMPLE_RATE,  // 采样率
                    AUDIO_IS_STEREO,    // 是否立体声
                    true,               // echoCancel - 启用回声消除
                    true                // noiseSuppressor - 启用降噪
                ) ?: false
            } catch (e: Exception) {
                android.util.Log.e(TAG, "❌ 准备音频失败", e)
                streamListener?.onConnectionFailed("音频编码器准备失败: ${e.message}")
                return false
            }
            android.util.Log.d(TAG, "音频编码器准备结果: $audioPrepared")
            
            // 2. PrepareVideo
            android.util.Log.d(TAG, "🔧 步骤3：准备视频编码器...")
            android.util.Log.d(TAG, "   分辨率: ${VIDEO_WIDTH}x${VIDEO_HEIGHT} (🔥 4G极致)")
            android.util.Log.d(TAG, "   码率: ${VIDEO_BITRATE}bps (2500kbps) (🔥 4G极低)")
            android.util.Log.d(TAG, "   帧率: ${VIDEO_FPS}fps (🔥 4G优化)")
            android.util.Log.d(TAG, "   🔥 GOP间隔: 2秒（关键帧间隔：60帧）")
            android.util.Log.d(TAG, "   🎯 4G极致丝滑：移动网络专用极低流量配置")
            android.util.Log.d(TAG, "   📋 编码配置：H.264 Baseline Profile（兼容性最好）")
            
            // 编码器元数据旋转角度，与预览GL旋转角度一致
            val encoderRotation = 0  // 统一为 0°
            android.util.Log.d(TAG, "📐 编码器元数据旋转: ${encoderRotation}° (像素方向由预览GL旋转控制)")
            
            android.util.Log.d(TAG, "🎯 GOP帧数: ${IFRAME_INTERVAL * VIDEO_FPS} (${IFRAME_INTERVAL}秒)")
            
            // Tries the explicit size, fps, bitrate, keyframe interval and rotation first. If that
            // returns false, it falls back to the library's default prepareVideo. An exception
            // becomes false and is not reported to the listener.
            val videoPrepared = try {
                val prepared = rtmpCamera?.prepareVideo(
                    VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS, VIDEO_BITRATE,
                    IFRAME_INTERVAL, encoderRotation  // 关键帧间隔 2 秒
                ) ?: false
                if (prepared) {
                    android.util.Log.d(TAG, "✅ 视频编码器准备成功，使用指定参数")
                    android.util.Log.d(TAG, "🎯 🔥 极致丝滑: GOP=2s, 超低延迟+完美对齐")
                    true
                } else {
                    android.util.Log.w(TAG, "⚠️ 使用旋转角度 ${encoderRotation}° 失败，尝试默认参数...")
                    rtmpCamera?.prepareVideo() ?: false
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "❌ 准备视频失败", e)
                e.printStackTrace()
                false
            }
            
            android.util.Log.d(TAG, "编码器准备状态: audio=$audioPrepared, video=$videoPrepared")
            
            // The stream only aborts when both encoders fail, so it goes on with audio only or
            // with video only.
            if (!audioPrepared && !videoPrepared) {
                val errorMsg = "音频和视频编码器都准备失败"
                android.util.Log.e(TAG, "❌ $errorMsg")
                streamListener?.onConnectionFailed(errorMsg)
                return false
            }
            
            // prepareVideo 后重新启动预览
            android.util.Log.d(TAG, "🔧 步骤4：prepareVideo后重新启动预览...")
            try {
                // The preview restarts with the current facing, the encoder size and rotation 0.
                // The view rotation is then set to 0 now and again after 800 and 2000 ms.
                val facing = if (isCameraFront) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
                // 🔥 使用与prepareVideo相同的分辨率
                rtmpCamera?.startPreview(facing, VIDEO_WIDTH, VIDEO_HEIGHT, 0)
                android.util.Log.d(TAG, "✅ 预览重新启动命令已发送")
                
                // 与编码元数据旋转保持一致
                val glRotation = 0  // 统一为 0°
                
                // 🔄 直接对OpenGlView setRotation
                surfaceView?.rotation = glRotation.toFloat()
                
                // 延迟重新setRotation以确保生效
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    surfaceView?.rotation = glRotation.toFloat()
                }, 800L)
                // 额外再延迟一次，确保布局刷新后仍旧为目标角度
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    surfaceView?.rotation = glRotation.toFloat()
                }, 2000L)
                
                android.util.Log.d(TAG, "🔄 直接对OpenGlView setRotation(${glRotation}), 并延迟重复以确保生效")
                
                // 每次推流重新应用裁剪尺寸
                surfaceView?.let { applyCenterCropPreview(it) }
                
                // 等待预览稳定
                Thread.sleep(1000)
            } catch (e: Exception) {
                android.util.Log.e(TAG, "❌ 重新启动预览失败", e)
                streamListener?.onConnectionFailed("预览启动失败: ${e.message}")
                return false
            }
            
            android.util.Log.d(TAG, "🔧 步骤5：开始推流...")

            // For example, a user id of abc gives the base followed directly by abc.
            val rtmpUrl = RTMP_SERVER_BASE + userId
            android.util.Log.d(TAG, "🌐 推流地址: $rtmpUrl")
            // Returns once the command is sent. Whether the connection worked arrives later
            // through the *Rtmp callbacks.
            rtmpCamera?.startStream(rtmpUrl)
            android.util.Log.d(TAG, "✅ 推流命令已发送")

            // The flag is set as soon as the start command is sent, before the server answers.
            // onConnectionSuccessRtmp reports onConnectionSuccess once the link is up.
            isStreaming = true
            
            // 在日志中说明编码配置
            optimizeEncoderForLowPower()
            
            // True means the encoders were prepared and the command was sent. It does not mean the
            // server accepted the stream.
            return true
        } catch (e: Exception) {
            android.util.Log.e(TAG, "❌ 开始推流失败", e)
            e.printStackTrace()
            streamListener?.onConnectionFailed("推流失败: ${e.message}")
            return false
        }
    }

    /**
     * 停止推流
     */
    fun stopStream() {
        try {
            // 连接失败或断开后内部标志已为 false，但库的推流和编码器仍在运行，同样要停止
            if (!isStreaming && rtmpCamera?.isStreaming == true) rtmpCamera?.stopStream()
            // This branch and the one above need opposite values of the flag, so at most one of
            // them runs. Only this normal path clears the flag and sends onDisconnect.
            if (rtmpCamera != null && isStreaming) {
                android.util.Log.d(TAG, "🛑 正在停止推流...")
                rtmpCamera?.stopStream()
                isStreaming = false
                android.util.Log.d(TAG, "✅ RTMP 推流已停止")
                streamListener?.onDisconnect()
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "❌ 停止推流失败", e)
            e.printStackTrace()
        }
    }

    /**
     * 获取当前推流状态
     */
    fun isStreaming(): Boolean {
        // Use the RtmpCamera's internal state instead
        return rtmpCamera?.isStreaming ?: false
    }
    
    /**
     * 设置麦克风状态
     */
    fun setMicrophoneMuted(muted: Boolean) {
        // The flag is recorded first so that setAudioEnabled honours it. Then the library's audio
        // is switched off or on to match.
        try {
            isMicrophoneMuted = muted
            if (muted) {
                rtmpCamera?.disableAudio()
            } else {
                rtmpCamera?.enableAudio()
            }
            android.util.Log.d(TAG, "🎤 麦克风已${if (muted) "关闭" else "开启"}")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "❌ 设置麦克风状态失败", e)
        }
    }
    
    /**
     * 降低码率（当前仅记录日志）
     */
    fun reduceBitrate() {
        // Only writes a log line; the bitrate in the text is fixed and is not derived from any
        // setting.
        android.util.Log.d(TAG, "⬇️ 降低码率 (当前使用极致丝滑参数：350kbps)")
    }
    
    /**
     * 设置推流音频开关（麦克风已关闭时保持静音）
     */
    fun setAudioEnabled(enabled: Boolean) {
        // Example: enabled=true while muted gives on=false, so disableAudio is called and the
        // microphone stays silent.
        val on = enabled && !isMicrophoneMuted
        if (on) rtmpCamera?.enableAudio() else rtmpCamera?.disableAudio()
        android.util.Log.d(TAG, "🎵 推流音频已${if (on) "开启" else "关闭"}")
    }

    /**
     * 释放资源
     */
    fun release() {
        // The preview is stopped before the stream. Clearing rtmpCamera makes later calls refuse
        // until initialize runs again, but context, surfaceView and the listener stay set.
        try {
            // 停止预览
            stopPreview()
            
            // 停止推流
            stopStream()
            
            rtmpCamera = null
            android.util.Log.d(TAG, "✅ RtmpManager资源已释放")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "❌ 释放资源失败", e)
        }
    }

    // ConnectCheckerRtmp 回调实现
    override fun onConnectionSuccessRtmp() {
        // startStream has already set the flag when it sent the command; this confirms it once the
        // link is up.
        android.util.Log.d(TAG, "✅ RTMP 连接成功")
        isStreaming = true
        streamListener?.onConnectionSuccess()
    }

    /**
     * Clearing the flag means a later stopStream takes its first branch, which stops the library
     * stream without calling onDisconnect.
     */
    override fun onConnectionFailedRtmp(reason: String) {
        android.util.Log.e(TAG, "❌ RTMP 连接失败: $reason")
        isStreaming = false
        streamListener?.onConnectionFailed(reason)
    }

    /**
     * Clears the flag and tells the listener, just as stopStream's normal path does.
     */
    override fun onDisconnectRtmp() {
        android.util.Log.d(TAG, "🔌 RTMP 断开连接")
        this.isStreaming = false
        streamListener?.onDisconnect()
    }

    /**
     * Reports a failure to the listener but leaves isStreaming unchanged.
     */
    override fun onAuthErrorRtmp() {
        android.util.Log.e(TAG, "❌ RTMP 认证失败")
        streamListener?.onConnectionFailed("认证失败")
    }

    /**
     * Only logs; the listener has no matching callback.
     */
    override fun onAuthSuccessRtmp() {
        android.util.Log.d(TAG, "✅ RTMP 认证成功")
    }

    override fun onNewBitrateRtmp(bitrate: Long) {
        // Integer division in the log text, for example 2560000 / 1024 = 2500 kbps. The raw bps
        // value is what the listener receives.
        android.util.Log.d(TAG, "📊 当前码率: ${bitrate}bps (${bitrate/1024}kbps)")
        // 通过回调通知 UI 更新码率显示
        streamListener?.onNewBitrate(bitrate)
    }
}
