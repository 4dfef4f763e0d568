/*
 * Runs the broadcaster's side of a live room: an OpenGlView preview that RtmpManager also pushes
 * as the RTMP stream, a comment feed driven by a Socket.IO event connection, and a side menu of
 * stream controls. onCreate binds the views, the click handlers, a connectivity callback and the
 * socket, then starts the stream 500 ms later; the RtmpManager is only built once the preview
 * surface is valid, and its StreamListener reports success, failure, disconnect and bitrate.
 * Failures, lost networks and destroyed surfaces lead back to a rebuild through restartStream,
 * scheduleReconnect's backoff, surfaceCreated or onResume, coordinated by the flags isInitialized,
 * isSurfaceReady, shouldRestartStream, shouldReconnect and isNetworkAvailable. Timer tasks run on
 * their own threads and post view work back with runOnUiThread, as the socket and network
 * callbacks do. Ending the live through the confirm dialog stops reconnects, notifies the server,
 * releases the stream and socket, and returns to MainActivity.
 */
package com.telvirel.rtmp

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.telvirel.rtmp.network.SocketManagerSimple
import com.pedro.rtplibrary.view.OpenGlView

import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class LiveRoomActivity : AppCompatActivity() {
    
    // UI组件
    private lateinit var svLocalVideo: OpenGlView
    /**
     * Covers the video area whenever there is no live preview: while waiting for a surface, after
     * a failed init or a false startStream, and in onResume with an invalid surface. Only
     * initializeRtmpManager hides it again.
     */
    private lateinit var llVideoPlaceholder: LinearLayout
    /**
     * Shows the elapsed time as HH:MM:SS, written once a second by the task that startStreamTimer
     * schedules.
     */
    private lateinit var tvStreamTime: TextView
    /**
     * Starts as "👥 0" from initViews, then the room-joined and online-count handlers replace it
     * with the "观众: n" form.
     */
    private lateinit var tvViewerCount: TextView
    private lateinit var btnMore: TextView
    /**
     * Newest entries sit at position 0, because every add inserts at index 0 and the layout
     * manager does not stack from the end.
     */
    private lateinit var rvComments: RecyclerView
    private lateinit var etCommentInput: EditText
    private lateinit var btnSendComment: Button
    private lateinit var llSideMenu: LinearLayout
    /**
     * Shown and hidden together with llSideMenu; a tap on it closes the menu.
     */
    private lateinit var vMenuOverlay: View
    
    // 功能按钮
    private lateinit var btnShareMenu: TextView
    private lateinit var btnSwitchCameraMenu: TextView
    private lateinit var btnMicrophoneMenu: TextView
    private lateinit var btnVoiceCommentMenu: TextView
    private lateinit var btnBeautyMenu: TextView
    /**
     * Badge that is visible only while isBeautyEnabled is true; toggleBeauty sets its text to a
     * fixed 50% and gives it a green background.
     */
    private lateinit var llBeautyStatus: LinearLayout
    private lateinit var tvBeautyStatus: TextView
    private lateinit var btnEndLiveMenu: TextView

    /**
     * Always set to the same signal glyph; only tvNetworkStatus changes with the bitrate.
     */
    private lateinit var tvNetworkIcon: TextView
    private lateinit var tvNetworkStatus: TextView
    
    // RTMP推流管理器
    private var rtmpManager: RtmpManager? = null
    
    // 推流地址
    private var rtmpStreamUrl = ""
    /**
     * Built together with rtmpStreamUrl in initializeRtmpManager from the same user id, so both
     * addresses refer to the same anchor.
     */
    private var hlsStreamUrl = ""
    
    // 初始化状态
    private var isInitialized = false
    /**
     * True after surfaceCreated, after a valid existing surface is found, or after a build; false
     * after surfaceDestroyed or when restartStream finds no valid surface. restartStream needs it,
     * together with isInitialized, to take its fast path.
     */
    private var isSurfaceReady = false
    /**
     * Set by surfaceDestroyed when a stream was live, or by restartStream when it cannot rebuild
     * on an invalid surface; surfaceCreated consumes it and onResume checks it.
     */
    private var shouldRestartStream = false  // 标记Surface重建后是否需要重新推流
    
    // 状态
    private var isMicrophoneMuted = false
    /**
     * The source of truth for muting; toggleMicrophone copies it into the manager and the menu
     * label.
     */
    private var isBeautyEnabled = false
    /**
     * Last value passed to onNewBitrate, in bits per second; it stays 0 until the first report,
     * which updateNetworkStatus shows as "连接中...".
     */
    private var currentBitrate: Long = 0L

    /**
     * Latched true by the temperature task once the stream reaches 15 minutes, so its toast
     * appears once per monitoring run; stopTemperatureMonitor clears it.
     */
    private var isHighTemperatureMode = false
    /**
     * Starts at the front camera and flips on every toggleCamera; it feeds only the log and the
     * toast text.
     */
    private var isCameraFront = true
    
    // 低码率计数
    private var lowBitrateCount = 0
    
    // 推流时间
    private var streamStartTime: Long = 0
    /**
     * Replaced on every startStreamTimer, which cancels the old one first, so one ticker writes
     * tvStreamTime at a time.
     */
    private var streamTimer: Timer? = null
    
    // 断线重连
    private var reconnectTimer: Timer? = null
    
    /**
     * Number of reconnect attempts already made in this series. It selects the backoff delay and
     * is compared with maxReconnectAttempts. onConnectionSuccess, network recovery and
     * cancelReconnect set it back to 0.
     */
    private var reconnectAttempts = 0
    
    /**
     * With the limit of 20, attempts 1 through 20 run; the next scheduled task sees 20 >= 20,
     * gives up and turns shouldReconnect off.
     */
    private var maxReconnectAttempts = 20
    /**
     * Gate for automatic reconnects, read by onConnectionFailed, by the reconnect task when it
     * fires and by onAvailable. cancelReconnect and the give-up path set it false, and only
     * onConnectionSuccess sets it true again.
     */
    private var shouldReconnect = true
    
    // 网络监听
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Starts true and is written from the connectivity callback. onConnectionFailed and
     * onDisconnect read it to choose between scheduling a reconnect and waiting for onAvailable.
     */
    private var isNetworkAvailable = true
    /**
     * Stamped by each reconnect attempt and reset to 0 on a successful connection.
     */
    private var lastReconnectTime: Long = 0
    
    // 温度监控
    private var temperatureMonitorTimer: Timer? = null
    /**
     * Wraps commentsList itself, so every change to that list must be followed by the matching
     * notify call before the RecyclerView lays out again.
     */
    private lateinit var commentsAdapter: CommentsAdapter
    /**
     * Assigned in setupSocketIO; the menu actions, sendComment, moderation, the end dialog and
     * onDestroy all rely on that assignment having happened.
     */
    private lateinit var socketManager: SocketManagerSimple
    /**
     * Newest-first backing list shared with the adapter. In this file it is only changed from
     * click handlers or inside runOnUiThread blocks.
     */
    private val commentsList = mutableListOf<Comment>()
    
    // 标记 Socket 监听器是否已设置
    private var socketListenersSetup = false

    
    // 观众数（从Socket.IO获取）
    private var viewerCount = 0
    
    // 语音评论开关（与服务器同步）
    private var allowVoiceComment = true
    
    // 语音评论播放器
    private var mediaPlayer: MediaPlayer? = null
    /**
     * URL of the voice clip now playing, or empty when none plays; with isPlayingVoice it lets a
     * second tap on the same clip stop it.
     */
    private var currentPlayingVoiceUrl = ""
    /**
     * True from the moment playback is requested until it completes, fails or is stopped.
     */
    private var isPlayingVoice = false
    
    /**
     * Set-up order matters: the views must be bound before the listeners and the socket handlers
     * touch them, and the stream starts last, after a 500 ms delay that gives the OpenGlView time
     * to be laid out.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_room)
        
        // Hides the system bars and keeps the screen on, so the display does not sleep during a
        // broadcast.
        requestFullScreen()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        // An exception in these four steps finishes the activity. The delayed startRTMPStream runs
        // after this block has returned, so its errors are caught inside that method instead.
        try {
            initViews()
            setupClickListeners()
            setupNetworkMonitor()
            setupSocketIO()
            
            // 延迟一点，确保Surface准备好
            Log.d("LiveRoomActivity", "🔄 准备启动RTMP推流，延迟500ms...")
            Handler(Looper.getMainLooper()).postDelayed({
                Log.d("LiveRoomActivity", "🚀 开始执行startRTMPStream...")
                startRTMPStream()
            }, 500)
        } catch (e: Exception) {
            showToast("直播间初始化失败: ${e.message}")
            Log.e("LiveRoomActivity", "初始化失败", e)
            finish()
        }
    }
    
    /**
     * 启动 RTMP 推流（等待Surface就绪）
     */
    private fun startRTMPStream() {
        // Checks permissions, registers surface callbacks that build the RtmpManager once a
        // surface exists, and schedules the build directly when the surface is already valid. It
        // returns early when a manager is already initialized. When permissions are missing it
        // requests them, and onRequestPermissionsResult calls this method again once they are
        // granted.
        try {
            Log.d("LiveRoomActivity", "🎥 ===== startRTMPStream 开始 =====")
            Log.d("LiveRoomActivity", "🎥 isInitialized: $isInitialized")
            Log.d("LiveRoomActivity", "🎥 isSurfaceReady: $isSurfaceReady")
            Log.d("LiveRoomActivity", "🎥 svLocalVideo: $svLocalVideo")
            Log.d("LiveRoomActivity", "🎥 svLocalVideo.visibility: ${svLocalVideo.visibility}")
            Log.d("LiveRoomActivity", "🎥 svLocalVideo.holder: ${svLocalVideo.holder}")
            Log.d("LiveRoomActivity", "🎥 svLocalVideo.holder.surface: ${svLocalVideo.holder?.surface}")
            
            // 防止重复初始化
            if (isInitialized) {
                Log.d("LiveRoomActivity", "⚠️ RTMP推流器已经初始化，跳过重复初始化")
                return
            }
            
            // Only logged here; initializeRtmpManager reads the user id again when it builds the
            // addresses.
            val userId = UserManager.getUserId()
            Log.d("LiveRoomActivity", "👤 用户ID: $userId")
            
            // OpenGlView 同时用于推流和预览
            svLocalVideo.visibility = View.VISIBLE
            
            Log.d("LiveRoomActivity", "🔧 SurfaceView可见(推流+预览)")
            
            // 检查权限
            Log.d("LiveRoomActivity", "🔐 检查权限...")
            // These two results are only logged; the decision below goes through checkPermissions.
            val hasCamera = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            val hasAudio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            Log.d("LiveRoomActivity", "🔐 相机权限: $hasCamera")
            Log.d("LiveRoomActivity", "🔐 麦克风权限: $hasAudio")
            
            if (!checkPermissions()) {
                Log.e("LiveRoomActivity", "❌ 缺少必要权限")
                showToast("❌ 需要相机和麦克风权限")
                requestPermissions()
                return
            }
            
            Log.d("LiveRoomActivity", "✅ 权限检查通过")
            
            // Surface回调（等待系统创建Surface）
            svLocalVideo.holder.addCallback(object : SurfaceHolder.Callback {
                // Two cases: after a destroy during a live stream, shouldRestartStream is set and
                // the rebuild waits 500 ms; on a first creation, the manager is built at once if
                // none is initialized.
                override fun surfaceCreated(holder: SurfaceHolder) {
                    Log.d("LiveRoomActivity", "✅ Surface已创建")
                    Log.d("LiveRoomActivity", "   SurfaceHolder: $holder")
                    Log.d("LiveRoomActivity", "   Surface: ${holder.surface}")
                    Log.d("LiveRoomActivity", "   Surface尺寸: ${svLocalVideo.width}x${svLocalVideo.height}")
                    Log.d("LiveRoomActivity", "   Surface有效: ${holder.surface.isValid}")
                    Log.d("LiveRoomActivity", "   SurfaceView可见: ${svLocalVideo.visibility == View.VISIBLE}")
                    isSurfaceReady = true
                    
                    // Surface 重新创建后，如果之前在推流，需要重新启动
                    if (shouldRestartStream && !isInitialized) {
                        // The flag is cleared before the delay, so a second surfaceCreated within
                        // the 500 ms takes the plain branch instead of scheduling another restart.
                        Log.d("LiveRoomActivity", "🔄 自动重新推流")
                        shouldRestartStream = false
                        // 这里重新推流，取消 Surface 销毁时停推触发的断线重连
                        reconnectTimer?.cancel()
                        // isInitialized is checked again inside the delayed block because onResume
                        // or a reconnect may have built the manager during the 500 ms.
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!isInitialized) {
                                Log.d("LiveRoomActivity", "🚀 Surface重新创建后初始化RtmpManager")
                                initializeRtmpManager(holder)
                            }
                        }, 500)
                    }
                    else if (!isInitialized) {
                        Log.d("LiveRoomActivity", "🚀 Surface创建后初始化RtmpManager")
                        initializeRtmpManager(holder)
                    }
                }
                
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                    Log.d("LiveRoomActivity", "🔄 Surface尺寸变化: ${width}x${height}")
                }
                
                // Stops the stream and preview whenever the surface goes away. Only when a stream
                // was live does it mark a restart and clear isInitialized; otherwise isInitialized
                // keeps its value, so a later surfaceCreated does not rebuild.
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    Log.e("LiveRoomActivity", "❌ Surface已销毁！")
                    Log.e("LiveRoomActivity", "   当前isInitialized: $isInitialized")
                    Log.e("LiveRoomActivity", "   当前isStreaming: ${rtmpManager?.isStreaming()}")
                    Log.e("LiveRoomActivity", "   当前shouldRestartStream: $shouldRestartStream")
                    
                    // 打印调用堆栈
                    val stackTrace = Thread.currentThread().stackTrace
                    // Logs at most three frames, from index 1 to 3; the min call keeps a shorter
                    // trace in range.
                    if (stackTrace.isNotEmpty()) {
                        Log.e("LiveRoomActivity", "   调用堆栈前3项:")
                        for (i in 1 until kotlin.math.min(4, stackTrace.size)) {
                            Log.e("LiveRoomActivity", "      ${stackTrace[i]}")
                        }
                    }
                    
                    // 记录当前是否在推流，Surface 重新创建时需要恢复
                    val wasStreaming = rtmpManager?.isStreaming() ?: false
                    // wasStreaming is read before stopStream, so it describes the state before
                    // this callback changed anything.
                    if (wasStreaming) {
                        rtmpManager?.stopStream()
                    }
                    rtmpManager?.stopPreview()
                    isSurfaceReady = false
                    if (wasStreaming) {
                        Log.d("LiveRoomActivity", "🔄 标记需要重新推流")
                        shouldRestartStream = true
                        // 清除初始化标志，Surface 重建（或 onResume）时才会重新初始化推流器
                        isInitialized = false
                    }
                }
            })
            
            // 如果Surface已经存在，立即初始化
            if (svLocalVideo.holder?.surface?.isValid == true) {
                // addCallback does not call surfaceCreated for a surface that already exists, for
                // example when this runs again after a permission grant, so the build is scheduled
                // here instead.
                Log.d("LiveRoomActivity", "⚠️ Surface已经存在，立即初始化")
                isSurfaceReady = true
                // The isInitialized check inside the delay stops a second build if surfaceCreated
                // has already built the manager.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!isInitialized) {
                        Log.d("LiveRoomActivity", "🚀 延迟500ms后初始化RtmpManager")
                        svLocalVideo.holder?.let { initializeRtmpManager(it) }
                    }
                }, 500)
            } else {
                // The placeholder covers the video area until surfaceCreated triggers the build.
                llVideoPlaceholder.visibility = View.VISIBLE
                Log.d("LiveRoomActivity", "⏳ 等待Surface创建...")
            }
            
        } catch (e: Exception) {
            Log.e("LiveRoomActivity", "❌ RTMP推流启动失败", e)
            e.printStackTrace()
            showToast("❌ 初始化失败: ${e.message}")
            llVideoPlaceholder.visibility = View.VISIBLE
        }
    }
    
    /**
     * 初始化RTMP推流器（要求Surface有效）
     */
    private fun initializeRtmpManager(holder: SurfaceHolder) {
        // Builds a new RtmpManager on a valid surface, derives the stream addresses from the user
        // id, and asks the manager to start streaming. The outcome arrives later through the
        // StreamListener, whose callbacks post to the UI thread. Nothing changes when the surface
        // is null or invalid, or when a manager is already initialized.
        try {
            // On an invalid surface the flags stay as they are, so a later surfaceCreated,
            // onResume or reconnect can try again.
            if (holder.surface == null || !holder.surface.isValid) {
                Log.e("LiveRoomActivity", "❌ Surface无效，无法初始化RTMP推流器")
                Log.e("LiveRoomActivity", "   surface == null: ${holder.surface == null}")
                Log.e("LiveRoomActivity", "   surface.isValid: ${holder.surface?.isValid}")
                showToast("摄像头未就绪，请稍候...")
                return
            }
            
            // restartStream's rebuild path nulls rtmpManager and clears isInitialized first, so it
            // passes this guard.
            if (isInitialized && rtmpManager != null) {
                Log.d("LiveRoomActivity", "⚠️ RTMP推流器已经初始化，跳过")
                return
            }
            
            Log.d("LiveRoomActivity", "🔧 开始初始化RTMP推流器...")
            
            val userId = UserManager.getUserId()
            Log.d("LiveRoomActivity", "👤 用户ID: $userId")
            
            // 按用户ID拼接推流和播放地址
            rtmpStreamUrl = "rtmp://push.live.example:1936/live/$userId"
            // Both addresses end in the same user id, so each anchor gets its own push path and
            // playlist.
            hlsStreamUrl = "https://hls.live.example/hls/$userId.m3u8"
            
            Log.d("LiveRoomActivity", "🔗 RTMP推流地址: $rtmpStreamUrl")
            Log.d("LiveRoomActivity", "🔗 HLS播放地址: $hlsStreamUrl")
            
            llVideoPlaceholder.visibility = View.GONE
            Log.d("LiveRoomActivity", "🔧 占位符已隐藏")
            svLocalVideo.visibility = View.VISIBLE
            Log.d("LiveRoomActivity", "🔧 SurfaceView可见性: ${svLocalVideo.visibility == View.VISIBLE}")
            Log.d("LiveRoomActivity", "🔧 SurfaceView尺寸: ${svLocalVideo.width}x${svLocalVideo.height}")
            
            // 清理旧的推流器（如果存在）
            if (rtmpManager != null) {
                // An old manager can remain after surfaceDestroyed has cleared isInitialized; it
                // is stopped before being replaced, so only the new one drives the view.
                Log.d("LiveRoomActivity", "🧹 清理旧的RTMP管理器")
                rtmpManager?.stopStream()
                rtmpManager?.stopPreview()
                rtmpManager = null
            }
            
            val manager = RtmpManager()
            rtmpManager = manager
            // Every callback below posts its UI work with runOnUiThread, except that onNewBitrate
            // stores the value first.
            manager.initialize(this, svLocalVideo, object : RtmpManager.StreamListener {
                // Resets the reconnect bookkeeping, re-enables reconnects after a cancel or a
                // give-up, and starts the clock, the temperature check and the screen dimming.
                override fun onConnectionSuccess() {
                    runOnUiThread {
                        Log.d("LiveRoomActivity", "✅ RTMP推流连接成功")
                        Log.d("LiveRoomActivity", "🎬 观众可观看: $hlsStreamUrl")
                        
                        // 重置重连计数
                        reconnectAttempts = 0
                        // This is the only place that turns shouldReconnect back on after
                        // cancelReconnect or the give-up path.
                        shouldReconnect = true
                        lastReconnectTime = 0
                        
                        // startStreamTimer resets the start time, so after each successful
                        // reconnect the clock starts again from 00:00:00.
                        startStreamTimer()
                        startTemperatureMonitor()
                        optimizeScreenBrightness(true)
                        showToast("🎬 推流已开始")
                        addSystemComment("✅ 开播成功")
                    }
                }
                
                // With the network down, no reconnect is scheduled; the network callback's
                // onAvailable restarts the stream instead. With the network up, the backoff runs
                // only while shouldReconnect is true.
                override fun onConnectionFailed(reason: String) {
                    runOnUiThread {
                        Log.e("LiveRoomActivity", "❌ RTMP推流连接失败: $reason")
                        Log.e("LiveRoomActivity", "   当前isSurfaceReady: $isSurfaceReady")
                        Log.e("LiveRoomActivity", "   当前isInitialized: $isInitialized")
                        Log.e("LiveRoomActivity", "   当前svLocalVideo.visibility: ${svLocalVideo.visibility}")
                        Log.e("LiveRoomActivity", "   Surface有效性: ${svLocalVideo.holder?.surface?.isValid}")
                        Log.e("LiveRoomActivity", "   当前网络状态: isNetworkAvailable=$isNetworkAvailable")
                        
                        // 网络不可用时等待 NetworkCallback 恢复后再重连
                        if (!isNetworkAvailable) {
                            // The only action here is the message; recovery depends on onAvailable
                            // seeing the flag go from false to true.
                            addSystemComment("❌ 推流失败：网络不可用")
                            showToast("❌ 网络不可用，等待恢复...")
                        } else {
                            showToast("❌ 推流失败: $reason")
                            addSystemComment("❌ 推流失败，正在重连...")
                            // A failure after cancelReconnect, or after the give-up, schedules
                            // nothing.
                            if (shouldReconnect) {
                                scheduleReconnect("连接失败")
                            }
                        }
                    }
                }
                
                // Unlike onConnectionFailed, this schedules without checking shouldReconnect; the
                // reconnect task checks that flag when it fires.
                override fun onDisconnect() {
                    runOnUiThread {
                        Log.d("LiveRoomActivity", "🛑 RTMP推流已断开")
                        showToast("🛑 推流已断开，等待网络恢复...")
                        
                        // 网络可用时才安排重连，否则等待 NetworkCallback
                        if (isNetworkAvailable) {
                            // With the network up, scheduleReconnect starts or continues the
                            // backoff using the current reconnectAttempts.
                            addSystemComment("🔄 正在尝试重连...")
                            scheduleReconnect("连接断开")
                        } else {
                            addSystemComment("⚠️ 网络已断开，等待网络恢复后自动重连...")
                        }
                    }
                }
                
                // The value is stored before the post, so updateNetworkStatus reads the latest
                // report when it runs on the main thread.
                override fun onNewBitrate(bitrate: Long) {
                    currentBitrate = bitrate
                    Log.d("LiveRoomActivity", "📊 当前码率: $bitrate bps")
                    runOnUiThread {
                        updateNetworkStatus()
                    }
                }
            })
            
            // Set before startStream so the duplicate-build guards hold even if startStream
            // returns false or throws. Only surfaceDestroyed during a stream, restartStream's
            // rebuild path and onDestroy clear it again.
            isInitialized = true
            // The surface check at the top of this method has just confirmed the surface is valid.
            isSurfaceReady = true
            Log.d("LiveRoomActivity", "🎬 开始推流流程到: $rtmpStreamUrl")
            // A null manager counts as false. True only leads to the "starting" toast; the
            // listener above reports whether the connection succeeded.
            val success = rtmpManager?.startStream(userId) ?: false
            
            // On false the placeholder comes back, but the flags set above stay as they are.
            if (!success) {
                Log.e("LiveRoomActivity", "❌ 推流命令发送失败")
                showToast("❌ 推流启动失败")
                llVideoPlaceholder.visibility = View.VISIBLE
            } else {
                Log.d("LiveRoomActivity", "✅ 推流命令已发送")
                showToast("正在启动推流...")
            }
            
        } catch (e: Exception) {
            Log.e("LiveRoomActivity", "❌ RTMP推流器初始化失败", e)
            showToast("❌ 初始化失败: ${e.message}")
            llVideoPlaceholder.visibility = View.VISIBLE
        }
    }
    
    /**
     * Binds every view, connects the comment adapter's long-press to moderation and its play taps
     * to voice playback, and sets the first viewer and network labels. It must run before any code
     * that touches the lateinit view fields.
     */
    private fun initViews() {
        Log.d("LiveRoomActivity", "🔧 ===== initViews 开始 =====")
        svLocalVideo = findViewById(R.id.svLocalVideo)
        Log.d("LiveRoomActivity", "🔧 svLocalVideo: $svLocalVideo")
        Log.d("LiveRoomActivity", "🔧 svLocalVideo是否为null: ${svLocalVideo == null}")
        
        llVideoPlaceholder = findViewById(R.id.llVideoPlaceholder)
        Log.d("LiveRoomActivity", "🔧 llVideoPlaceholder: $llVideoPlaceholder")
        tvStreamTime = findViewById(R.id.tvStreamTime)
        tvViewerCount = findViewById(R.id.tvViewerCount)
        btnMore = findViewById(R.id.btnMore)
        rvComments = findViewById(R.id.rvComments)
        etCommentInput = findViewById(R.id.etCommentInput)
        btnSendComment = findViewById(R.id.btnSendComment)
        llSideMenu = findViewById(R.id.llSideMenu)
        vMenuOverlay = findViewById(R.id.vMenuOverlay)
        
        // 功能按钮
        btnShareMenu = findViewById(R.id.btnShareMenu)
        btnSwitchCameraMenu = findViewById(R.id.btnSwitchCameraMenu)
        btnMicrophoneMenu = findViewById(R.id.btnMicrophoneMenu)
        btnVoiceCommentMenu = findViewById(R.id.btnVoiceCommentMenu)
        btnBeautyMenu = findViewById(R.id.btnBeautyMenu)
        llBeautyStatus = findViewById(R.id.llBeautyStatus)
        tvBeautyStatus = findViewById(R.id.tvBeautyStatus)
        btnEndLiveMenu = findViewById(R.id.btnEndLiveMenu)
        tvNetworkIcon = findViewById(R.id.tvNetworkIcon)
        tvNetworkStatus = findViewById(R.id.tvNetworkStatus)
        
        // 初始化评论列表
        commentsAdapter = CommentsAdapter(commentsList)
        // A long press opens the moderation dialog for that comment's author; showModerationDialog
        // refuses authors whose id is blank.
        commentsAdapter.setOnCommentLongClickListener(object : CommentsAdapter.OnCommentLongClickListener {
            override fun onCommentLongClick(comment: Comment) {
                showModerationDialog(comment.userName, comment.userId)
            }
        })
        // Play taps and the automatic play in addVoiceComment both go through playVoiceComment, so
        // a tap on the clip that is playing stops it.
        commentsAdapter.setOnVoiceCommentPlayListener(object : CommentsAdapter.OnVoiceCommentPlayListener {
            override fun onPlayVoice(url: String) {
                playVoiceComment(url)
            }
        })
        rvComments.adapter = commentsAdapter
        
        // 新评论插在顶部，从顶部开始显示
        val layoutManager = LinearLayoutManager(this)
        // Together with inserting at index 0, this keeps the newest comment at the top of the
        // list.
        layoutManager.stackFromEnd = false
        rvComments.layoutManager = layoutManager
        
        // 初始化观众数
        tvViewerCount.text = "👥 $viewerCount"
        // currentBitrate is still 0 here, so the status shows "连接中..." in grey.
        updateNetworkStatus()
    }
    
    /**
     * Registers the socket handlers once per activity instance, drops any existing connection, and
     * connects. One second later it binds the user and joins the anchor's room, and two seconds
     * after that it sends start-live. Every handler posts to the main thread, and the data
     * handlers wrap their parsing in try/catch, so a malformed payload is only logged.
     */
    private fun setupSocketIO() {
        try {
            // The manager comes from getInstance, and the handlers below are installed on that
            // same instance.
            socketManager = SocketManagerSimple.getInstance(this)
            
            Log.d("LiveRoomActivity", "🔧 setupSocketIO: socketListenersSetup = $socketListenersSetup")
            
            // 只在第一次设置监听器（避免重复注册）
            if (!socketListenersSetup) {
                // socketListenersSetup is set only after every handler below has been installed,
                // so an exception partway through leaves it false.
                Log.d("LiveRoomActivity", "📝 第一次设置 Socket 监听器...")
                
                // 新评论监听器
                socketManager.setNewCommentListener { data ->
                    runOnUiThread {
                        // A null payload or missing keys fall back to defaults, and a missing
                        // timestamp becomes the time of receipt.
                        try {
                            val username = data?.optString("username", "匿名用户") ?: "匿名用户"
                            val comment = data?.optString("content", "") ?: ""
                            val timestamp = data?.optLong("timestamp", System.currentTimeMillis()) ?: System.currentTimeMillis()
                            val fromUserId = data?.optString("fromUserId", "") ?: ""
                            
                            // 系统消息不显示
                            if (fromUserId == "system") {
                                // Server messages tagged "system" are dropped; local notices go
                                // through addSystemComment instead.
                                return@runOnUiThread
                            }
                            
                            // Comments with empty content are ignored.
                            if (comment.isNotEmpty()) {
                                addTextComment(username, comment, timestamp, fromUserId)
                                Log.d("LiveRoomActivity", "收到评论: $username - $comment")
                            }
                        } catch (e: Exception) {
                            Log.e("LiveRoomActivity", "处理评论失败", e)
                        }
                    }
                }
                
                // 连接状态回调
                socketManager.setConnectionStatusListener { isConnected ->
                    runOnUiThread {
                        if (isConnected) {
                            Log.d("LiveRoomActivity", "✅ Socket连接已恢复，评论功能正常")
                            addSystemComment("💬 评论功能已恢复")
                        } else {
                            Log.w("LiveRoomActivity", "⚠️ Socket连接断开，评论功能异常")
                            addSystemComment("⚠️ 评论功能异常，正在恢复...")
                        }
                    }
                }
                
                // 新语音评论监听器
                socketManager.setNewVoiceCommentListener { data ->
                    runOnUiThread {
                        // Voice payloads carry the author under "userId", while text comments use
                        // "fromUserId".
                        try {
                            val username = data?.optString("username", "匿名用户") ?: "匿名用户"
                            val voiceUrl = data?.optString("url", "") ?: ""
                            val fromUserId = data?.optString("userId", "") ?: ""
                            val duration = data?.optString("duration", "") ?: ""
                            val timestamp = data?.optLong("timestamp", System.currentTimeMillis()) ?: System.currentTimeMillis()
                            
                            // A voice comment without a URL is dropped; otherwise addVoiceComment
                            // adds it and starts playback at once.
                            if (voiceUrl.isNotEmpty()) {
                                addVoiceComment(username, voiceUrl, duration, timestamp, fromUserId)
                                Log.d("LiveRoomActivity", "收到语音评论: $username - $voiceUrl")
                            }
                        } catch (e: Exception) {
                            Log.e("LiveRoomActivity", "处理语音评论失败", e)
                        }
                    }
                }
                
                // 强制下线监听器
                socketManager.setForceLogoutListener { reason ->
                    runOnUiThread {
                        try {
                            Log.w("LiveRoomActivity", "收到强制下线通知: $reason")
                            // A forced logout only opens the end dialog, which an outside touch
                            // cannot dismiss; the stream keeps running until the user confirms.
                            showEndLiveDialog()
                        } catch (e: Exception) {
                            Log.e("LiveRoomActivity", "处理强制下线失败", e)
                        }
                    }
                }
                
                // 房间加入成功后的回调
                socketManager.onEvent("room-joined") { data ->
                    runOnUiThread {
                        try {
                            // data holds the event's arguments; only the first one is parsed
                            // below.
                            val responseData = data.contentToString()
                            Log.d("LiveRoomActivity", "房间加入成功: $responseData")
                            addSystemComment("✅ 评论房间已加入")
                            
                            // 从响应中解析观众数和语音评论开关
                            if (data.isNotEmpty()) {
                                val firstArg = data[0]
                                
                                // The first argument may be a JSONObject or a Map, and each field
                                // is read from whichever it is. For example,
                                // {"viewerCount":12,"currentOnline":8} sets the label to "观众: 12";
                                // currentOnline is only logged.
                                val userCount = when (firstArg) {
                                    is JSONObject -> firstArg.optInt("viewerCount", 0)
                                    is Map<*, *> -> (firstArg["viewerCount"] as? Number)?.toInt() ?: 0
                                    else -> 0
                                }
                                val currentCount = when (firstArg) {
                                    is JSONObject -> firstArg.optInt("currentOnline", 0)
                                    is Map<*, *> -> (firstArg["currentOnline"] as? Number)?.toInt() ?: 0
                                    else -> 0
                                }
                                // A missing or non-boolean flag counts as allowed.
                                val serverAllowVoiceComment = when (firstArg) {
                                    is JSONObject -> firstArg.optBoolean("allowVoiceComment", true)
                                    is Map<*, *> -> firstArg["allowVoiceComment"] as? Boolean ?: true
                                    else -> true
                                }
                                
                                // The count replaces the label's initial "👥 0" form with "观众: n".
                                viewerCount = userCount
                                tvViewerCount.text = "观众: $viewerCount"
                                allowVoiceComment = serverAllowVoiceComment
                                Log.d("LiveRoomActivity", "初始观看人数: $userCount, 在线: $currentCount, 语音评论: $serverAllowVoiceComment")
                            }
                        } catch (e: Exception) {
                            Log.e("LiveRoomActivity", "处理room-joined事件失败", e)
                        }
                    }
                }
                
                // 监听直播开始事件
                socketManager.onEvent("live-started") { data ->
                    runOnUiThread {
                        try {
                            Log.d("LiveRoomActivity", "收到live-started回调: ${data.contentToString()}")
                            addSystemComment("🎉 直播正式开始！观众可以观看了")
                            // Restarting the clock here also resets streamStartTime, which the
                            // temperature task measures from.
                            startStreamTimer()
                        } catch (e: Exception) {
                            Log.e("LiveRoomActivity", "处理live-started事件失败", e)
                        }
                    }
                }
                
                // 监听在线人数更新
                socketManager.onEvent("online-count") { data ->
                    runOnUiThread {
                        try {
                            if (data.isNotEmpty()) {
                                val firstArg = data[0]
                                
                                // Accepts an object or map with viewerCount, a bare number, or a
                                // numeric string; "37" becomes 37, and "abc" or any other type
                                // becomes 0.
                                val onlineCount = when (firstArg) {
                                    is JSONObject -> firstArg.optInt("viewerCount", 0)
                                    is Map<*, *> -> (firstArg["viewerCount"] as? Number)?.toInt() ?: 0
                                    is Number -> firstArg.toInt()
                                    is String -> firstArg.toIntOrNull() ?: 0
                                    else -> 0
                                }
                                
                                viewerCount = onlineCount
                                tvViewerCount.text = "观众: $viewerCount"
                                Log.d("LiveRoomActivity", "在线人数更新: $onlineCount")
                            }
                        } catch (e: Exception) {
                            Log.e("LiveRoomActivity", "处理online-count事件失败", e)
                        }
                    }
                }
                
                // 监听语音评论开关变化
                socketManager.onEvent("voice-comment-setting-changed") { data ->
                    runOnUiThread {
                        try {
                            if (data.isNotEmpty()) {
                                val firstArg = data[0]
                                // The server's value overwrites the local flag; a missing value
                                // means allowed. Only the flag and a system notice change here.
                                val allowVoice = when (firstArg) {
                                    is JSONObject -> firstArg.optBoolean("allowVoiceComment", true)
                                    is Map<*, *> -> firstArg["allowVoiceComment"] as? Boolean ?: true
                                    else -> true
                                }
                                allowVoiceComment = allowVoice
                                addSystemComment("🔊 语音评论${if (allowVoiceComment) "已开启" else "已关闭"}")
                            }
                        } catch (e: Exception) {
                            Log.e("LiveRoomActivity", "处理voice-comment-setting-changed事件失败", e)
                        }
                    }
                }
                
                // 监听用户被禁言
                socketManager.onEvent("user-muted") { data ->
                    runOnUiThread {
                        try {
                            if (data.isNotEmpty()) {
                                val firstArg = data[0]
                                // The mute, unmute, kick and unkick notices share this payload
                                // shape: a missing userId becomes empty and a missing username
                                // becomes "某观众". They only post a notice and log it.
                                val userId = when (firstArg) {
                                    is JSONObject -> firstArg.optString("userId", "")
                                    is Map<*, *> -> firstArg["userId"] as? String ?: ""
                                    else -> ""
                                }
                                val username = when (firstArg) {
                                    is JSONObject -> firstArg.optString("username", "某观众")
                                    is Map<*, *> -> firstArg["username"] as? String ?: "某观众"
                                    else -> "某观众"
                                }
                                
                                addSystemComment("🚫 $username 已被主播禁言")
                                Log.d("LiveRoomActivity", "用户 $username ($userId) 被禁言")
                            }
                        } catch (e: Exception) {
                            Log.e("LiveRoomActivity", "处理user-muted事件失败", e)
                        }
                    }
                }
                
                // 监听用户解除禁言
                socketManager.onEvent("user-unmuted") { data ->
                    runOnUiThread {
                        try {
                            if (data.isNotEmpty()) {
                                val firstArg = data[0]
                                // The same parsing as user-muted; only the notice text differs.
                                val userId = when (firstArg) {
                                    is JSONObject -> firstArg.optString("userId", "")
                                    is Map<*, *> -> firstArg["userId"] as? String ?: ""
                                    else -> ""
                                }
                                val username = when (firstArg) {
                                    is JSONObject -> firstArg.optString("username", "某观众")
                                    is Map<*, *> -> firstArg["username"] as? String ?: "某观众"
                                    else -> "某观众"
                                }
                                
                                addSystemComment("✅ $username 已解除禁言")
                                Log.d("LiveRoomActivity", "用户 $username ($userId) 解除禁言")
                            }
                        } catch (e: Exception) {
                            Log.e("LiveRoomActivity", "处理user-unmuted事件失败", e)
                        }
                    }
                }
                
                // 监听用户被踢出
                socketManager.onEvent("user-kicked") { data ->
                    runOnUiThread {
                        try {
                            if (data.isNotEmpty()) {
                                val firstArg = data[0]
                                // The same parsing as user-muted; only the notice text differs.
                                val userId = when (firstArg) {
                                    is JSONObject -> firstArg.optString("userId", "")
                                    is Map<*, *> -> firstArg["userId"] as? String ?: ""
                                    else -> ""
                                }
                                val username = when (firstArg) {
                                    is JSONObject -> firstArg.optString("username", "某观众")
                                    is Map<*, *> -> firstArg["username"] as? String ?: "某观众"
                                    else -> "某观众"
                                }
                                
                                addSystemComment("👢 $username 已被踢出直播间")
                                Log.d("LiveRoomActivity", "用户 $username ($userId) 被踢出")
                            }
                        } catch (e: Exception) {
                            Log.e("LiveRoomActivity", "处理user-kicked事件失败", e)
                        }
                    }
                }
                
                // 监听用户被解除踢出
                socketManager.onEvent("user-unkicked") { data ->
                    runOnUiThread {
                        try {
                            if (data.isNotEmpty()) {
                                val firstArg = data[0]
                                // The same parsing as user-muted; only the notice text differs.
                                val userId = when (firstArg) {
                                    is JSONObject -> firstArg.optString("userId", "")
                                    is Map<*, *> -> firstArg["userId"] as? String ?: ""
                                    else -> ""
                                }
                                val username = when (firstArg) {
                                    is JSONObject -> firstArg.optString("username", "某观众")
                                    is Map<*, *> -> firstArg["username"] as? String ?: "某观众"
                                    else -> "某观众"
                                }
                                
                                addSystemComment("🔓 $username 已解除踢出限制，可以重新进入直播间")
                                Log.d("LiveRoomActivity", "用户 $username ($userId) 已解除踢出")
                            }
                        } catch (e: Exception) {
                            Log.e("LiveRoomActivity", "处理user-unkicked事件失败", e)
                        }
                    }
                }
                
                // 监听连接成功
                socketManager.onEvent("connect") { data ->
                    runOnUiThread {
                        // This and the next three handlers only post a notice and log; they
                        // neither reconnect nor change any flag.
                        Log.d("LiveRoomActivity", "✅ Socket连接成功")
                        addSystemComment("✅ 评论服务器连接成功")
                    }
                }
                
                // 监听断开连接
                socketManager.onEvent("disconnect") { data ->
                    runOnUiThread {
                        Log.w("LiveRoomActivity", "⚠️ Socket已断开")
                        addSystemComment("⚠️ 评论服务器已断开")
                    }
                }
                
                // 监听错误
                socketManager.onEvent("error") { data ->
                    runOnUiThread {
                        Log.e("LiveRoomActivity", "❌ Socket错误: ${data.contentToString()}")
                        addSystemComment("❌ Socket连接错误")
                    }
                }
                
                // 监听连接错误
                socketManager.onEvent("connect_error") { data ->
                    runOnUiThread {
                        // Uses the first argument's toString as the error text, or a placeholder
                        // when there are no arguments.
                        val errorMsg = if (data.isNotEmpty()) {
                            data[0].toString()
                        } else {
                            "未知错误"
                        }
                        Log.e("LiveRoomActivity", "❌ Socket连接失败: $errorMsg")
                        addSystemComment("❌ 评论服务器连接失败: $errorMsg")
                    }
                }
                
                // 标记已设置监听器
                socketListenersSetup = true
                Log.d("LiveRoomActivity", "✅ Socket 监听器设置完成")
            }
            
            // 检查当前状态
            val isConnected = socketManager.isConnected()
            Log.d("LiveRoomActivity", "🔍 当前Socket连接状态: $isConnected")
            
            // An existing connection is dropped first, so connect() below starts a fresh session
            // for this room.
            if (isConnected) {
                Log.d("LiveRoomActivity", "🔄 Socket已连接，先断开以清理状态")
                socketManager.disconnect()
                addSystemComment("🔄 重置连接...")
            }
            
            // 以主播身份连接Socket
            addSystemComment("🔄 正在连接评论服务器...")
            Log.d("LiveRoomActivity", "📞 准备调用 socketManager.connect()")
            // connect() is not awaited; the steps that follow rely on the fixed delays below.
            socketManager.connect()
            Log.d("LiveRoomActivity", "📞 socketManager.connect() 已调用")
            
            val userId = UserManager.getUserId()
            Log.d("LiveRoomActivity", "👤 用户ID: $userId")
            
            // 延迟执行后续操作，等待 Socket 连接
            Handler(Looper.getMainLooper()).postDelayed({
                // Fixed delays, not connection events, order the handshake: bind-user and
                // join-room go out 1 s after connect(), and start-live 3 s after it. The
                // connection state is only logged here.
                Log.d("LiveRoomActivity", "📝 Socket连接状态: ${socketManager.isConnected()}")
                
                // 先绑定用户
                Log.d("LiveRoomActivity", "📝 开始缓存 Socket 事件数据...")
                socketManager.bindUser(userId)
                Log.d("LiveRoomActivity", "✅ bind-user 已调用")
                
                // 然后加入直播间
                socketManager.joinRoomWithAnchorId(userId, "主播", true, userId)
                Log.d("LiveRoomActivity", "✅ join-room 已调用 (anchorId: $userId)")
                
                addSystemComment("💬 正在加入评论房间...")
                
                // 给服务器一点时间处理 join-room，然后开始直播
                Handler(Looper.getMainLooper()).postDelayed({
                    Log.d("LiveRoomActivity", "📝 准备发送 start-live 事件...")
                    socketManager.startLive()
                    Log.d("LiveRoomActivity", "✅ start-live 事件已发送")
                    // By this time room-joined may already have replaced allowVoiceComment with
                    // the server's setting.
                    addSystemComment("🎥 直播已开始，语音评论状态: ${if (allowVoiceComment) "开启" else "关闭"}")
                }, 2000)
            }, 1000)
            
        } catch (e: Exception) {
            addSystemComment("❌ Socket.IO 初始化失败: ${e.message}")
            Log.e("LiveRoomActivity", "Socket.IO 初始化失败", e)
        }
    }
    
    /**
     * Every menu action runs first and then closes the side menu; the overlay only closes it.
     */
    private fun setupClickListeners() {
        btnMore.setOnClickListener { toggleSideMenu() }
        btnShareMenu.setOnClickListener { 
            showShareDialog()
            hideSideMenu()
        }
        btnSwitchCameraMenu.setOnClickListener { 
            toggleCamera()
            hideSideMenu()
        }
        btnMicrophoneMenu.setOnClickListener { 
            toggleMicrophone()
            hideSideMenu()
        }
        btnVoiceCommentMenu.setOnClickListener {
            toggleVoiceComment()
            hideSideMenu()
        }
        btnBeautyMenu.setOnClickListener { 
            toggleBeauty()
            hideSideMenu()
        }
        btnEndLiveMenu.setOnClickListener { 
            showEndLiveDialog()
            hideSideMenu()
        }
        
        vMenuOverlay.setOnClickListener { hideSideMenu() }
        btnSendComment.setOnClickListener { sendComment() }
    }
    
    /**
     * 切换摄像头
     */
    private fun toggleCamera() {
        // isCameraFront is tracked only in this class; it flips on each call and is used only for
        // the log and the toast.
        Log.d("LiveRoomActivity", "📷 切换摄像头")
        rtmpManager?.switchCamera()
        isCameraFront = !isCameraFront
        Log.d("LiveRoomActivity", "📷 切换完成: ${if (isCameraFront) "前置" else "后置"}")
        showToast("已切换到${if (isCameraFront) "前置" else "后置"}摄像头")
    }
    
    /**
     * When no manager exists yet, the ?. call is skipped and only the flag, label and toast
     * change.
     */
    private fun toggleMicrophone() {
        isMicrophoneMuted = !isMicrophoneMuted
        rtmpManager?.setMicrophoneMuted(isMicrophoneMuted)
        btnMicrophoneMenu.text = if (isMicrophoneMuted) "麦克风 🔇" else "麦克风 🎤"
        showToast(if (isMicrophoneMuted) "🔇 麦克风已关闭" else "🔊 麦克风已开启")
    }
    
    /**
     * Flips the local flag, updates the menu label, and sends the new value to the server, which
     * may answer with voice-comment-setting-changed.
     */
    private fun toggleVoiceComment() {
        allowVoiceComment = !allowVoiceComment
        
        // 更新按钮文本
        btnVoiceCommentMenu.text = if (allowVoiceComment) "语音评论 🎙" else "语音评论 🔇"
        
        // 通知服务器
        socketManager.toggleVoiceComment(allowVoiceComment)
        
        showToast(if (allowVoiceComment) "🎙️ 语音评论已开启" else "🔇 语音评论已关闭")
        addSystemComment("🎙️ 语音评论${if (allowVoiceComment) "已开启" else "已关闭"}")
        
        Log.d("LiveRoomActivity", "🎤 语音评论状态: ${if (allowVoiceComment) "开启" else "关闭"}")
    }
    
    /**
     * The menu's visibility is the only state, so toggling checks llSideMenu directly.
     */
    private fun toggleSideMenu() {
        if (llSideMenu.visibility == View.VISIBLE) hideSideMenu() else showSideMenu()
    }
    
    private fun showSideMenu() {
        llSideMenu.visibility = View.VISIBLE
        vMenuOverlay.visibility = View.VISIBLE
    }
    
    private fun hideSideMenu() {
        llSideMenu.visibility = View.GONE
        vMenuOverlay.visibility = View.GONE
    }
    
    /**
     * Changes only the badge, the flag and the notices; the 50% level is fixed text. Any
     * exception, such as one from parseColor, shows a toast and leaves a notice.
     */
    private fun toggleBeauty() {
        try {
            if (isBeautyEnabled) {
                llBeautyStatus.visibility = View.GONE
                isBeautyEnabled = false
                showToast("美颜已关闭")
                addSystemComment("💄 美颜已关闭")
            } else {
                llBeautyStatus.visibility = View.VISIBLE
                tvBeautyStatus.text = "美颜 50%"
                isBeautyEnabled = true
                showToast("美颜已开启")
                addSystemComment("💄 美颜已开启 (50%)")
                llBeautyStatus.background = ColorDrawable(Color.parseColor("#4CAF50"))
            }
        } catch (e: Exception) {
            showToast("美颜功能暂时不可用")
            addSystemComment("❌ 美颜功能异常: ${e.message}")
        }
    }
    
    /**
     * Turns currentBitrate into the status label and colour, and counts low readings: five in a
     * row below 400 kbps call reduceBitrate. It runs from initViews and after each onNewBitrate.
     */
    private fun updateNetworkStatus() {
        try {
            // Integer division by 1024: 900,000 bps gives 878 kbps (green), 450,000 gives 439
            // (yellow), and 300,000 gives 292 (red, counted as low).
            val bitrateKbps = currentBitrate / 1024
            tvNetworkIcon.text = "📶"
            
            // A reading below 1024 bps rounds to 0 and is shown as connecting.
            if (bitrateKbps > 0) {
                tvNetworkStatus.text = "${bitrateKbps}kbps"
                
                // 根据码率显示颜色
                when {
                    bitrateKbps >= 800 -> {
                        tvNetworkStatus.setTextColor(Color.parseColor("#4CAF50"))  // 绿色
                    }
                    bitrateKbps >= 400 -> {
                        tvNetworkStatus.setTextColor(Color.parseColor("#FFC107"))  // 黄色
                    }
                    else -> {
                        tvNetworkStatus.setTextColor(Color.parseColor("#F44336"))  // 红色
                    }
                }
                
                // 持续低码率时降低编码码率
                if (bitrateKbps < 400) {
                    // The count measures consecutive low readings. A reading of 400 kbps or more
                    // resets it, and a zero reading neither adds to it nor resets it.
                    lowBitrateCount++
                    Log.d("LiveRoomActivity", "⚠️ 低码率: ${bitrateKbps}kbps, 计数: $lowBitrateCount")
                    // On the fifth low reading, reduceBitrate is called and the count restarts, so
                    // a link that stays low triggers a further reduction every fifth reading.
                    if (lowBitrateCount >= 5) {
                        Log.d("LiveRoomActivity", "🔥 检测到持续低码率，降低编码质量")
                        rtmpManager?.reduceBitrate()
                        lowBitrateCount = 0
                    }
                } else {
                    lowBitrateCount = 0
                }
            } else {
                // Grey "connecting" text is shown both before the first report and when a report
                // is 0.
                tvNetworkStatus.text = "连接中..."
                tvNetworkStatus.setTextColor(Color.parseColor("#999999"))
            }
        } catch (e: Exception) {
            Log.e("LiveRoomActivity", "更新网络状态失败", e)
        }
    }
    
    /**
     * Builds the audience link with the URL-encoded anchor id and title, shows it as a 300x300 QR
     * code, and offers a button that copies it.
     */
    private fun showShareDialog() {
        val userId = UserManager.getUserId()
        val baseUrl = "https://audience.live.example"
        val title = "我的直播间-龙虎斗"
        // Percent-encodes the title's non-ASCII characters as UTF-8, so the query string stays
        // valid; the anchor id is encoded the same way.
        val encodedTitle = URLEncoder.encode(title, "UTF-8")
        val encodedAnchorId = URLEncoder.encode(userId, "UTF-8")
        val shareUrl = "${baseUrl}/audience.html?anchorId=${encodedAnchorId}&title=${encodedTitle}"
        
        Log.d("LiveRoomActivity", "🔥 分享链接: $shareUrl")
        
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_share_simple, null)
        val ivQRCode = dialogView.findViewById<ImageView>(R.id.ivQRCode)
        val btnCopyLink = dialogView.findViewById<Button>(R.id.btnCopyLink)
        
        try {
            val qrCodeWriter = QRCodeWriter()
            val bitMatrix = qrCodeWriter.encode(shareUrl, BarcodeFormat.QR_CODE, 300, 300)
            val barcodeEncoder = BarcodeEncoder()
            val bitmap = barcodeEncoder.createBitmap(bitMatrix)
            ivQRCode.setImageBitmap(bitmap)
        } catch (e: WriterException) {
            // If QR encoding fails, a system share icon is shown instead; the copy button still
            // copies the link.
            ivQRCode.setImageResource(android.R.drawable.ic_menu_share)
            e.printStackTrace()
        }
        
        // The click handler captures shareUrl, so the copy matches the link shown in the QR code.
        btnCopyLink.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("直播间链接", shareUrl)
            clipboard.setPrimaryClip(clip)
            showToast("✅ 链接已复制")
        }
        
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        
        // The transparent window background lets the inflated layout's own shape show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }
    
    /**
     * Asks for confirmation before ending the broadcast; an outside touch cannot dismiss the
     * dialog. Confirm tears down in order: stop reconnects, tell the server, stop the stream and
     * clock, clear the comments and playback, release the socket resources, open MainActivity, and
     * finish.
     */
    private fun showEndLiveDialog() {
        // 创建自定义弹窗
        val dialog = AlertDialog.Builder(this).create()
        
        // 加载自定义布局
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_end_live, null)
        // The view is set before show(), so the dialog uses the custom layout from its first
        // display.
        dialog.setView(dialogView)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        
        btnConfirm.setOnClickListener {
            // 停止重连
            cancelReconnect()
            
            // 通知服务器结束直播（在断开连接前）
            try {
                // end-live is sent while the socket is still open, before clearResources releases
                // it.
                socketManager.endLive()
                Log.d("LiveRoomActivity", "已发送 end-live 事件")
            } catch (e: Exception) {
                Log.e("LiveRoomActivity", "发送end-live事件失败", e)
            }
            
            // stopRTMPStream calls cancelReconnect again and also stops the temperature monitor
            // before releasing the manager.
            stopRTMPStream()
            stopStreamTimer()
            
            // 清理本地评论和播放器
            clearLocalComments()
            
            // 清理所有Socket资源
            try {
                // Runs after clearLocalComments, so voice playback has already stopped and stream
                // audio has been re-enabled.
                socketManager.clearResources()
                Log.d("LiveRoomActivity", "✅ Socket资源已完全清理")
            } catch (e: Exception) {
                Log.e("LiveRoomActivity", "清理Socket资源失败", e)
            }
            
            // 返回主页并清空 Activity 栈
            try {
                val intent = Intent(this, MainActivity::class.java)
                // CLEAR_TOP brings an existing MainActivity forward and removes the activities
                // above it.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            } catch (e: Exception) {
                Log.e("LiveRoomActivity", "启动主页失败", e)
            }
            
            // The activity finishes before the dialog is dismissed; the dialog belongs to this
            // activity and goes away with it.
            finish()
            dialog.dismiss()
        }
        
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
    }
    
    /**
     * Cancels reconnects and the temperature task first, so neither restarts anything after
     * release. It then stops, releases and drops the manager, after which every rtmpManager?. call
     * does nothing. The stream clock is stopped separately by the callers.
     */
    private fun stopRTMPStream() {
        try {
            // 停止重连定时器
            cancelReconnect()
            
            // 停止温度监控
            stopTemperatureMonitor()
            
            rtmpManager?.stopStream()
            rtmpManager?.stopPreview()
            rtmpManager?.release()
            rtmpManager = null
            Log.d("LiveRoomActivity", "🛑 RTMP推流已停止")
        } catch (e: Exception) {
            Log.e("LiveRoomActivity", "停止推流失败", e)
        }
    }
    
    /**
     * Starts a one-second ticker that formats the time since streamStartTime. success,
     * live-started and the restart fast path all call it, and each call restarts the count from
     * zero.
     */
    private fun startStreamTimer() {
        streamStartTime = System.currentTimeMillis()
        // Cancelling the old Timer keeps a single ticker even though several paths call this
        // method.
        streamTimer?.cancel()
        streamTimer = Timer()
        // The first tick comes after one second, so the label first reads 00:00:01.
        streamTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Example: 3,725,000 ms elapsed gives 3725 s, so seconds is 5, minutes is 2 and
                // hours is 1, shown as "01:02:05".
                val duration = System.currentTimeMillis() - streamStartTime
                val seconds = duration / 1000 % 60
                val minutes = duration / (1000 * 60) % 60
                // Hours wrap at 24, so 25 hours shows as 01.
                val hours = duration / (1000 * 60 * 60) % 24
                val timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                // TimerTask runs on the Timer's thread, so the text is posted to the main thread.
                runOnUiThread { tvStreamTime.text = timeText }
            }
        }, 1000, 1000)
    }
    
    private fun stopStreamTimer() {
        streamTimer?.cancel()
        streamTimer = null
    }
    
    /**
     * 启动温度监控（每分钟检查一次）
     */
    private fun startTemperatureMonitor() {
        // Checks once a minute, the first check one minute after start, measuring from
        // streamStartTime. The only effect is a one-time flag and toast once 15 minutes are
        // reached; for example, a stream started at 0 triggers it at the check near minute 15.
        temperatureMonitorTimer?.cancel()
        temperatureMonitorTimer = Timer()
        temperatureMonitorTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                val duration = System.currentTimeMillis() - streamStartTime
                // Integer division truncates: 899,999 ms is 14 minutes, so nothing happens until a
                // check at 900,000 ms or later.
                val minutes = duration / (1000 * 60)
                
                // 直播达到 15 分钟时提示低功耗模式
                if (minutes >= 15 && !isHighTemperatureMode) {
                    // The flag is set on the Timer thread before the toast is posted, so a later
                    // check does not toast again.
                    isHighTemperatureMode = true
                    runOnUiThread {
                        Log.w("LiveRoomActivity", "⚠️ 直播超过15分钟，启用低功耗模式")
                        showToast("已启用低功耗模式以降低发热")
                    }
                }
            }
        }, 60 * 1000, 60 * 1000)
    }
    
    /**
     * 停止温度监控
     */
    private fun stopTemperatureMonitor() {
        // Clearing the flag lets the 15-minute notice appear again when the monitor next starts.
        temperatureMonitorTimer?.cancel()
        temperatureMonitorTimer = null
        isHighTemperatureMode = false
    }
    
    /**
     * 推流时降低屏幕亮度以减少发热
     */
    private fun optimizeScreenBrightness(isStreaming: Boolean) {
        // 0.5 sets this window's brightness to half of the maximum; -1 hands control back to the
        // system setting. window.attributes returns the parameters, which must be assigned back to
        // take effect.
        try {
            val layoutParams = window.attributes
            if (isStreaming) {
                layoutParams.screenBrightness = 0.5f
                // The toast appears on every call with true, which includes each successful
                // connection and each fast restart.
                showToast("已降低屏幕亮度以减少发热")
            } else {
                // 恢复系统亮度
                layoutParams.screenBrightness = -1f
            }
            window.attributes = layoutParams
        } catch (e: Exception) {
            Log.e("LiveRoomActivity", "设置屏幕亮度失败", e)
        }
    }
    
    /**
     * 安排断线重连
     * @param reason 重连原因（用于日志记录）
     */
    private fun scheduleReconnect(reason: String) {
        // 取消之前的重连定时器
        reconnectTimer?.cancel()
        
        // The previous timer has just been cancelled, so at most one reconnect is pending.
        Log.d("LiveRoomActivity", "📅 安排重连: $reason")
        Log.d("LiveRoomActivity", "   当前重连次数: $reconnectAttempts/$maxReconnectAttempts")
        
        // 根据已重连次数逐步增加延迟
        val delaySeconds = when {
            // Backoff by attempts already made: 0, 1, 2 give 5, 10 and 15 s; 3 gives 30 s and each
            // step up to 9 adds 15, so 9 gives 120 s; 10 gives 150 s and each later step adds 30,
            // so 19 gives 420 s.
            reconnectAttempts < 3 -> (reconnectAttempts + 1) * 5
            reconnectAttempts < 10 -> 30 + (reconnectAttempts - 3) * 15
            else -> 150 + (reconnectAttempts - 10) * 30
        }
        
        Log.d("LiveRoomActivity", "   下次重连将在 ${delaySeconds}秒后执行")
        
        reconnectTimer = Timer()
        // The task runs on the Timer's thread and reads the flags when it fires, so a
        // cancelReconnect or a give-up after scheduling stops the attempt.
        reconnectTimer?.schedule(object : TimerTask() {
            override fun run() {
                if (!shouldReconnect) {
                    Log.d("LiveRoomActivity", "🚫 已停止重连")
                    return
                }
                
                // 检查是否超过最大重连次数
                if (reconnectAttempts >= maxReconnectAttempts) {
                    // The give-up turns shouldReconnect off on the main thread, so failures stop
                    // scheduling until the next success.
                    Log.e("LiveRoomActivity", "❌ 已达到最大重连次数: $maxReconnectAttempts")
                    runOnUiThread {
                        showToast("重连失败，请手动停止后重新开始")
                        addSystemComment("❌ 重连失败，请手动停止后重新开始")
                        shouldReconnect = false
                    }
                    return
                }
                
                lastReconnectTime = System.currentTimeMillis()
                // The count rises before the restart, so if this attempt fails the next
                // scheduleReconnect uses the longer delay.
                reconnectAttempts++
                Log.d("LiveRoomActivity", "🔄 开始重连 ($reason)... 尝试次数: $reconnectAttempts/$maxReconnectAttempts")
                
                Log.d("LiveRoomActivity", "   Surface状态: isSurfaceReady=$isSurfaceReady, isInitialized=$isInitialized")
                Log.d("LiveRoomActivity", "   Surface有效性: ${svLocalVideo.holder?.surface?.isValid}")
                Log.d("LiveRoomActivity", "   网络状态: isNetworkAvailable=$isNetworkAvailable")
                
                runOnUiThread {
                    addSystemComment("🔄 正在尝试重连... ($reconnectAttempts/$maxReconnectAttempts)")
                    showToast("正在重连... ($reconnectAttempts/$maxReconnectAttempts)")
                    // restartStream runs on the main thread, because it touches the views and
                    // posts Handler callbacks.
                    restartStream()
                }
            }
        }, delaySeconds * 1000L)
    }
    
    /**
     * 重新启动推流：Surface有效时重启预览和推流，否则重新初始化推流器
     */
    private fun restartStream() {
        // The fast path, with a valid surface, isSurfaceReady and isInitialized, stops the stream
        // and preview, reopens the preview after 300 ms and starts the stream 500 ms later, 800 ms
        // in all. Otherwise, after 500 ms, it drops the manager and rebuilds through
        // initializeRtmpManager, or, if the surface is still invalid, leaves shouldRestartStream
        // set for surfaceCreated.
        try {
            Log.d("LiveRoomActivity", "🔄 重新启动推流")
            Log.d("LiveRoomActivity", "   RTMP URL: $rtmpStreamUrl")
            Log.d("LiveRoomActivity", "   isSurfaceReady: $isSurfaceReady")
            Log.d("LiveRoomActivity", "   isInitialized: $isInitialized")
            Log.d("LiveRoomActivity", "   Surface有效性: ${svLocalVideo.holder?.surface?.isValid}")
            
            // Both paths stop any running stream first.
            rtmpManager?.stopStream()
            
            val surfaceValid = svLocalVideo.holder?.surface?.isValid == true
            
            Log.d("LiveRoomActivity", "📹 Surface有效性检查: $surfaceValid")
            
            // All three must hold; after surfaceDestroyed during a stream, isInitialized is false,
            // so the rebuild path is taken.
            if (surfaceValid && isSurfaceReady && isInitialized) {
                Log.d("LiveRoomActivity", "✅ Surface有效，直接重启推流")
                rtmpManager?.stopPreview()
                
                // 稍等后重新打开预览
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        Log.d("LiveRoomActivity", "🔄 重新启动摄像头预览...")
                        rtmpManager?.startPreview()
                        
                        // 预览启动后再开始推流
                        Handler(Looper.getMainLooper()).postDelayed({
                            try {
                                Log.d("LiveRoomActivity", "🎬 开始推流")
                                // The fast path starts the clock, the temperature task and the
                                // dimming before the connection result; onConnectionSuccess starts
                                // them again and resets the clock.
                                startStreamTimer()
                                startTemperatureMonitor()
                                optimizeScreenBrightness(true)
                                // The user id is read again here, not taken from rtmpStreamUrl.
                                rtmpManager?.startStream(UserManager.getUserId())
                            } catch (e: Exception) {
                                Log.e("LiveRoomActivity", "❌ 开始推流失败", e)
                            }
                        }, 500)
                    } catch (e: Exception) {
                        Log.e("LiveRoomActivity", "❌ 重新启动预览失败", e)
                    }
                }, 300)
            } else {
                Log.w("LiveRoomActivity", "⚠️ Surface或RtmpManager未就绪，需要重新初始化")
                Log.w("LiveRoomActivity", "   !surfaceValid: ${!surfaceValid}")
                Log.w("LiveRoomActivity", "   !isSurfaceReady: ${!isSurfaceReady}")
                Log.w("LiveRoomActivity", "   !isInitialized: ${!isInitialized}")
                
                // 重置状态，重新初始化
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        Log.d("LiveRoomActivity", "🔄 重新初始化RtmpManager...")
                        rtmpManager?.stopPreview()
                        rtmpManager = null
                        // Clearing the manager and isInitialized lets initializeRtmpManager's
                        // guards pass for the rebuild.
                        isInitialized = false
                        
                        // Surface有效时再初始化
                        val holder = svLocalVideo.holder
                        if (holder.surface != null && holder.surface.isValid) {
                            initializeRtmpManager(holder)
                        } else {
                            Log.e("LiveRoomActivity", "❌ Surface仍然无效，等待Surface创建")
                            // With no surface, isSurfaceReady goes false and shouldRestartStream
                            // goes true, so surfaceCreated, or onResume, takes the restart branch.
                            isSurfaceReady = false
                            shouldRestartStream = true  // Surface 创建后会重新推流
                        }
                    } catch (e: Exception) {
                        Log.e("LiveRoomActivity", "❌ 重新初始化失败", e)
                    }
                }, 500)
            }
        } catch (e: Exception) {
            Log.e("LiveRoomActivity", "❌ 重连过程出错", e)
        }
    }
    
    /**
     * 取消所有重连操作
     */
    private fun cancelReconnect() {
        // Turning shouldReconnect off also blocks onConnectionFailed and onAvailable from
        // scheduling; only onConnectionSuccess turns it back on.
        shouldReconnect = false
        reconnectAttempts = 0
        reconnectTimer?.cancel()
        reconnectTimer = null
    }
    
    private fun showToast(message: String) {
        // Posting through runOnUiThread lets Timer and network callbacks call this directly.
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }
    
    private fun sendComment() {
        // The text is trimmed, so input made only of spaces counts as empty.
        val commentText = etCommentInput.text.toString().trim()
        
        if (commentText.isEmpty()) {
            showToast("请输入评论内容")
            return
        }
        
        val userId = UserManager.getUserId()

        
        try {
            if (!socketManager.isConnected()) {
                showToast("连接已断开，正在重连...")
                // When the socket is down, a reconnect is started and the method returns, so the
                // typed text stays for the user to send again.
                socketManager.connect()
                return
            }
            // 确定能发送后再清空输入框，断开时保留输入
            etCommentInput.text.clear()
            
            // Sent to the "live-room-anchor-<userId>" room under the name "主播", the same room id
            // that moderation uses.
            socketManager.sendComment(commentText, "live-room-anchor-$userId", "主播", userId)
            Log.d("LiveRoomActivity", "📝 发送评论: $commentText")
        } catch (e: Exception) {
            showToast("发送失败: ${e.message}")
            Log.e("LiveRoomActivity", "发送评论失败", e)
        }
    }
    
    /**
     * Adds an incoming text comment at the top and scrolls to it; the row id comes from the local
     * clock, while the row's time uses the sender's timestamp.
     */
    private fun addTextComment(username: String, comment: String, timestamp: Long, userId: String) {
        val commentObj = Comment(
            id = System.currentTimeMillis().toString(),
            userId = userId,
            userName = username,
            avatarUrl = "",
            content = comment,
            timestamp = timestamp,
            isVoiceComment = false
        )
        // Insert, notify at the same index, then scroll: the adapter must learn about the insert
        // before the scroll targets position 0.
        commentsList.add(0, commentObj)
        commentsAdapter.notifyItemInserted(0)
        rvComments.smoothScrollToPosition(0)
    }
    
    /**
     * Adds a voice row whose text is "[语音评论] " followed by the duration, then plays the clip at
     * once, which stops any clip already playing.
     */
    private fun addVoiceComment(username: String, url: String, duration: String, timestamp: Long, userId: String) {
        Log.d("LiveRoomActivity", "🎵 addVoiceComment 被调用:")
        Log.d("LiveRoomActivity", "   - 用户名: $username")
        Log.d("LiveRoomActivity", "   - URL: $url")
        Log.d("LiveRoomActivity", "   - 时长: $duration")
        Log.d("LiveRoomActivity", "   - 时间戳: $timestamp")
        Log.d("LiveRoomActivity", "   - 用户ID: $userId")
        
        val commentObj = Comment(
            id = System.currentTimeMillis().toString(),
            userId = userId,
            userName = username,
            avatarUrl = "",
            content = "[语音评论] $duration",
            timestamp = timestamp,
            isVoiceComment = true,
            voiceDuration = duration,
            voiceUrl = url
        )
        commentsList.add(0, commentObj)
        commentsAdapter.notifyItemInserted(0)
        rvComments.smoothScrollToPosition(0)
        
        // 收到语音后自动播放
        Log.d("LiveRoomActivity", "🎵 准备自动播放语音评论...")
        // If this same URL is already playing, playVoiceComment treats the call as a second tap
        // and stops playback.
        playVoiceComment(url)
    }
    
    /**
     * Plays a voice comment while the stream's audio is turned off; completion, error,
     * stopVoiceComment or an exception here turns it back on. A call with the URL that is playing
     * stops it instead.
     */
    private fun playVoiceComment(url: String) {
        try {
            // 再次点击正在播放的语音则停止
            if (currentPlayingVoiceUrl == url && isPlayingVoice) {
                // stopVoiceComment also re-enables the stream's audio, so the second tap leaves
                // the stream audible.
                stopVoiceComment()
                Log.d("LiveRoomActivity", "停止播放语音评论: $url")
                return
            }
            
            // 停止当前播放
            mediaPlayer?.stop()
            // The old player is stopped and released before the new one is created, so only one
            // clip plays at a time.
            mediaPlayer?.release()
            mediaPlayer = null
            
            // 播放期间关闭推流音频
            rtmpManager?.setAudioEnabled(false)
            
            // 更新状态
            currentPlayingVoiceUrl = url
            // The state is set before preparation, so the adapter marks the clip as playing at
            // once.
            isPlayingVoice = true
            commentsAdapter.updatePlayingVoice(url)
            
            Log.d("LiveRoomActivity", "准备播放语音评论 URL: $url")
            mediaPlayer = MediaPlayer().apply {
                // The clip plays on the music stream at full volume.
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                // setDataSource takes the remote URL directly; prepareAsync below loads it without
                // blocking, and onPrepared starts playback.
                setDataSource(url)
                setVolume(1.0f, 1.0f)
                
                setOnPreparedListener {
                    Log.d("LiveRoomActivity", "✅ MediaPlayer 已准备就绪，开始播放")
                    start()
                    Log.d("LiveRoomActivity", "开始播放语音评论: $url")
                }
                
                // Inside apply, release() refers to this player, while mediaPlayer = null clears
                // the activity's field.
                setOnCompletionListener {
                    Log.d("LiveRoomActivity", "语音播放完成，恢复音频推流")
                    rtmpManager?.setAudioEnabled(true)
                    release()
                    mediaPlayer = null
                    isPlayingVoice = false
                    currentPlayingVoiceUrl = ""
                    commentsAdapter.updatePlayingVoice("")
                }
                
                // 播放出错时恢复推流音频
                setOnErrorListener { mp, what, extra ->
                    Log.e("LiveRoomActivity", "❌ MediaPlayer 播放错误: what=$what, extra=$extra")
                    Log.e("LiveRoomActivity", "❌ 错误详情: $mp")
                    rtmpManager?.setAudioEnabled(true)
                    release()
                    mediaPlayer = null
                    isPlayingVoice = false
                    currentPlayingVoiceUrl = ""
                    commentsAdapter.updatePlayingVoice("")
                    // Returning false marks the error as unhandled, which makes MediaPlayer also
                    // call the completion listener.
                    return@setOnErrorListener false
                }
                
                Log.d("LiveRoomActivity", "开始异步准备播放...")
                prepareAsync()
            }
        } catch (e: Exception) {
            // setDataSource and the other set-up calls may throw; the playback state is reset and
            // the stream's audio restored.
            Log.e("LiveRoomActivity", "❌ 播放语音评论失败", e)
            rtmpManager?.setAudioEnabled(true)
            isPlayingVoice = false
            currentPlayingVoiceUrl = ""
            commentsAdapter.updatePlayingVoice("")
        }
    }
    private fun stopVoiceComment() {
        // When there is no player, the ?. calls are skipped and only the state is reset; the
        // stream's audio is re-enabled in both the normal and the failure path.
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            isPlayingVoice = false
            currentPlayingVoiceUrl = ""
            commentsAdapter.updatePlayingVoice("")
            
            // 恢复推流音频
            rtmpManager?.setAudioEnabled(true)
        } catch (e: Exception) {
            Log.e("LiveRoomActivity", "停止播放语音评论失败", e)
            rtmpManager?.setAudioEnabled(true)
        }
    }
    
    private fun clearLocalComments() {
        // Stops playback before clearing, so no row is still marked as playing once the list is
        // empty.
        try {
            // 停止语音播放
            stopVoiceComment()
            
            // 清空评论列表
            commentsList.clear()
            // All rows were removed, so a full refresh replaces per-item notifications.
            commentsAdapter.notifyDataSetChanged()
            
            Log.d("LiveRoomActivity", "本地评论已清理")
        } catch (e: Exception) {
            Log.e("LiveRoomActivity", "清理本地评论失败", e)
        }
    }
    
    private fun addSystemComment(message: String) {
        // Local notices use the "system" author id; incoming comments with that id are filtered
        // out earlier, so only these notices appear as system rows.
        val comment = Comment(
            id = System.currentTimeMillis().toString(),
            userId = "system",
            userName = "系统",
            avatarUrl = "",
            content = message,
            timestamp = System.currentTimeMillis(),
            isVoiceComment = false,
            voiceDuration = "",
            voiceUrl = ""
        )
        commentsList.add(0, comment)
        commentsAdapter.notifyItemInserted(0)
        rvComments.smoothScrollToPosition(0)
    }
    
    /**
     * 显示用户管理弹窗
     */
    private fun showModerationDialog(username: String, userId: String) {
        // Comments without an author id cannot be moderated.
        if (userId.isBlank()) {
            showToast("无法操作：缺少userId")
            return
        }
        
        // The room id has the same "live-room-anchor-<id>" form that sendComment uses.
        val roomId = "live-room-anchor-${UserManager.getUserId()}"
        
        val options = arrayOf("禁言", "解除禁言", "踢出直播间", "解除踢出")
        
        // Item 0 sends mute-user, 1 unmute-user, 2 kick-user and 3 unkick-user, each with the same
        // {userId, roomId} body. The toast appears right after the emit; the matching user-muted
        // and related events add the notice when the server confirms.
        AlertDialog.Builder(this)
            .setTitle("管理：$username")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        // 禁言用户
                        val data = JSONObject().apply {
                            put("userId", userId)
                            put("roomId", roomId)
                        }
                        socketManager.emit("mute-user", data)
                        showToast("已禁言")
                        Log.d("LiveRoomActivity", "✅ 禁言: $userId, 房间: $roomId")
                    }
                    1 -> {
                        // 解除禁言
                        val data = JSONObject().apply {
                            put("userId", userId)
                            put("roomId", roomId)
                        }
                        socketManager.emit("unmute-user", data)
                        showToast("已解除禁言")
                        Log.d("LiveRoomActivity", "✅ 解除禁言: $userId, 房间: $roomId")
                    }
                    2 -> {
                        // 踢出直播间
                        val data = JSONObject().apply {
                            put("userId", userId)
                            put("roomId", roomId)
                        }
                        socketManager.emit("kick-user", data)
                        showToast("已踢出")
                        Log.d("LiveRoomActivity", "✅ 踢出: $userId, 房间: $roomId")
                    }
                    3 -> {
                        // 解除踢出
                        val data = JSONObject().apply {
                            put("userId", userId)
                            put("roomId", roomId)
                        }
                        socketManager.emit("unkick-user", data)
                        showToast("已解除踢出，该用户可以重新进入")
                        Log.d("LiveRoomActivity", "✅ 解除踢出: $userId, 房间: $roomId")
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    private fun checkPermissions(): Boolean {
        // Both camera and microphone are required; either one missing returns false.
        val hasCamera = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val hasAudio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        return hasCamera && hasAudio
    }
    
    private fun requestPermissions() {
        // Uses request code 1001, which onRequestPermissionsResult matches.
        requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), 1001)
    }
    
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d("LiveRoomActivity", "🔐 权限请求结果: requestCode=$requestCode")
        Log.d("LiveRoomActivity", "🔐 权限数量: ${permissions.size}")
        Log.d("LiveRoomActivity", "🔐 授权结果: ${grantResults.contentToString()}")
        
        if (requestCode == 1001) {
            // Every permission must be granted; an empty result, as when the request is
            // interrupted, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                Log.d("LiveRoomActivity", "✅ 权限已获取，重新启动RTMP推流")
                // With the permissions granted, the second call passes the permission check and
                // registers the surface callbacks.
                startRTMPStream()
            } else {
                Log.e("LiveRoomActivity", "❌ 权限被拒绝")
                showToast("❌ 需要相机和麦克风权限才能直播")
                // A denial ends the activity, because the stream cannot run without both
                // permissions.
                finish()
            }
        }
    }
    
    private fun requestFullScreen() {
        // Hides the status and navigation bars in sticky immersive mode, so a swipe shows them
        // only briefly. The layout flags let the content extend under the bars and keep its size
        // stable when they appear.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }
    
    override fun onResume() {
        super.onResume()
        Log.d("LiveRoomActivity", "✅ onResume")
        
        // Acts only when the surface is missing or invalid: it shows the placeholder and, if a
        // restart is pending and nothing is streaming, tries to rebuild after 500 ms.
        if (svLocalVideo.holder?.surface == null || !svLocalVideo.holder.surface.isValid) {
            Log.w("LiveRoomActivity", "⚠️ Surface无效，显示占位符")
            llVideoPlaceholder.visibility = View.VISIBLE
            
            // 尝试恢复RTMP推流
            if (shouldRestartStream && rtmpManager?.isStreaming() != true) {
                Log.d("LiveRoomActivity", "🔄 尝试恢复推流...")
                // surfaceCreated may rebuild in the same window; initializeRtmpManager's
                // isInitialized guard keeps that to one build.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (svLocalVideo.holder?.surface?.isValid == true) {
                        Log.d("LiveRoomActivity", "🚀 Surface恢复，重新初始化推流")
                        initializeRtmpManager(svLocalVideo.holder)
                    }
                }, 500)
            }
        }
    }
    
    /**
     * Stopping voice playback here also re-enables the stream's audio, so it is not left off while
     * the activity is paused.
     */
    override fun onPause() {
        super.onPause()
        Log.d("LiveRoomActivity", "⏸️ onPause")
        
        // 停止语音播放，恢复推流音频
        stopVoiceComment()
    }
    
    /**
     * 设置网络监听器
     */
    private fun setupNetworkMonitor() {
        // Registers a callback for internet-capable networks that keeps isNetworkAvailable current
        // and restarts the stream when the network returns. The callback updates the flags
        // directly and posts the notices to the UI thread.
        try {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                // Acts only on a change from unavailable to available, so the first network
                // reported at registration changes nothing.
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    // If rtmpManager is null, isStreaming() == false is false, so a restart
                    // happens only when a manager exists and reports that it is not streaming.
                    if (!isNetworkAvailable) {
                        Log.d("LiveRoomActivity", "📶 网络已恢复")
                        isNetworkAvailable = true
                        runOnUiThread {
                            addSystemComment("📶 网络已恢复，正在重新连接...")
                            showToast("网络已恢复，正在重新连接...")
                        }
                        
                        // 推流器存在但已断开时，重置计数并重新推流
                        if (shouldReconnect && rtmpManager?.isStreaming() == false) {
                            // Resets the backoff, so a later failure waits 5 s again.
                            reconnectAttempts = 0
                            runOnUiThread {
                                Log.d("LiveRoomActivity", "🔄 网络恢复后自动重连推流")
                                // restartStream runs one second after the network returns, on the
                                // main thread.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    restartStream()
                                }, 1000)
                            }
                        }
                    }
                }
                
                // Fires for each matching network that is lost. The flag turns false only when no
                // other network is active, because a network that stays up sends no new onAvailable.
                override fun onLost(network: Network) {
                    super.onLost(network)
                    if (connectivityManager.activeNetwork.let { it != null && it != network }) return
                    Log.w("LiveRoomActivity", "❌ 网络已断开")
                    isNetworkAvailable = false
                    runOnUiThread {
                        addSystemComment("❌ 网络已断开，等待恢复...")
                    }
                }
            }
            
            // Matches any network with internet capability, so onAvailable and onLost fire for
            // each such network.
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            
            // The callback was assigned just above, so the non-null assertion holds.
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback!!)
            Log.d("LiveRoomActivity", "✅ 网络监听已启动")
        } catch (e: Exception) {
            Log.e("LiveRoomActivity", "设置网络监听失败", e)
        }
    }
    
    override fun onBackPressed() {
        // Back never leaves the room directly; it always asks through the end dialog.
        showEndLiveDialog()
    }
    
    override fun onDestroy() {
        // Releases everything in turn, each step in its own try: the voice player, the network
        // callback, the socket connection, then the stream, the clock and the flags.
        super.onDestroy()
        Log.d("LiveRoomActivity", "🔚 Activity销毁，停止所有资源")
        
        // 释放MediaPlayer
        try {
            // The player is released directly here, without stopVoiceComment's adapter update and
            // audio restore.
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            Log.d("LiveRoomActivity", "已释放 MediaPlayer")
        } catch (e: Exception) {
            Log.e("LiveRoomActivity", "释放 MediaPlayer 失败", e)
        }
        
        // 取消网络监听
        try {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback?.let {
                connectivityManager.unregisterNetworkCallback(it)
                Log.d("LiveRoomActivity", "已取消网络监听")
            }
        } catch (e: Exception) {
            Log.e("LiveRoomActivity", "取消网络监听失败", e)
        }
        
        // 断开Socket.IO连接
        try {
            socketManager.disconnect()
            Log.d("LiveRoomActivity", "已断开 Socket.IO 连接")
        } catch (e: Exception) {
            Log.e("LiveRoomActivity", "断开 Socket.IO 失败", e)
        }
        
        // This also cancels reconnects and the temperature task before releasing the manager.
        stopRTMPStream()
        stopStreamTimer()
        isInitialized = false
        isSurfaceReady = false
    }
}
