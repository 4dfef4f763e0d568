/*
 * Wraps one Socket.io client on the "/live" namespace as a process-wide singleton for the
 * live-room screens. bindUser, joinRoomWithAnchorId and startLive record what the caller wants.
 * Bind and join are also written to SharedPreferences, so the "connect" handler can replay them
 * after a reconnect or an app restart. Incoming comment, voice-comment and force-logout events are
 * routed to single callback slots that callers set. Unless the client itself asked to disconnect,
 * a disconnect schedules an extra reconnect attempt after three seconds, on top of the library's
 * own reconnection.
 */
package com.telvirel.rtmp.network

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

/**
 * 简化的Socket.io管理器
 * 负责连接管理和生命周期监听
 */
class SocketManagerSimple private constructor(context: Context) {
    private val appContext: Context = context.applicationContext
    private val TAG = "SocketManagerSimple"

    // Socket服务器地址
    private val SOCKET_URL = "https://anchor.example"

    /**
     * Created once in init, and reused by every method and by the default listeners; forceNew =
     * false lets Socket.io share a manager with other sockets to the same host.
     */
    private val socket: Socket

    // pending 状态，自动恢复连接与绑定
    private val prefs: SharedPreferences by lazy { appContext.getSharedPreferences("socket_manager_simple", Context.MODE_PRIVATE) }
    /**
     * These are the only two keys in the "socket_manager_simple" file, which clearResources wipes
     * as a whole.
     */
    private val PREF_PENDING_BIND_USER_ID = "pending_bind_user_id"
    private val PREF_PENDING_JOIN_ROOM_JSON = "pending_join_room_json"
    /**
     * The pending fields are read by the "connect" handler; the start-live flag lives only in
     * memory, so it does not survive a process restart, unlike bind and join.
     */
    private var pendingBindUserId: String? = null
    /**
     * The field holds a Map; the connect handler ignores any value of another type.
     */
    private var pendingJoinRoomData: Any? = null // 以 Map 形式保存
    private var pendingStartLive = false

    // 事件监听器
    private var newCommentListener: ((JSONObject?) -> Unit)? = null
    private var newVoiceCommentListener: ((JSONObject?) -> Unit)? = null
    private var forceLogoutListener: ((String?) -> Unit)? = null
    private var connectionStatusListener: ((Boolean) -> Unit)? = null

    /**
     * The socket must be assigned before setupDefaultListeners runs, because the listeners close
     * over it; prefs is lazy and is first opened here during restore.
     */
    init {
        // 配置Socket.io选项
        val options = IO.Options().apply {
            reconnection = true // 启用自动重连
            // These settings drive the library's built-in backoff: 2 s initial delay, growing up
            // to 30 s, at most 20 attempts.
            reconnectionAttempts = 20 // 20次重连尝试
            reconnectionDelay = 2000 // 重连延迟2秒
            reconnectionDelayMax = 30000 // 最大重连延迟30秒
            forceNew = false // 复用连接，不创建新连接
        }

        val fullUrl = "$SOCKET_URL/live"
        socket = IO.socket(fullUrl, options)

        Log.d(TAG, "初始化Socket连接到: $SOCKET_URL")

        // 启动时恢复 pending 状态
        pendingBindUserId = prefs.getString(PREF_PENDING_BIND_USER_ID, null)
        // Restores the cached join-room payload; missing keys fall back to "" or false, and
        // malformed JSON is logged while the pending data stays null.
        prefs.getString(PREF_PENDING_JOIN_ROOM_JSON, null)?.let { json ->
            try {
                val obj = JSONObject(json)
                pendingJoinRoomData = mapOf(
                    "anchorId" to obj.optString("anchorId", ""),
                    "username" to obj.optString("username", ""),
                    "isAnchor" to obj.optBoolean("isAnchor", false),
                    "userId" to obj.optString("userId", "")
                )
                Log.d(TAG, "已恢复缓存 join-room: ${pendingJoinRoomData.toString()}")
            } catch (e: Exception) {
                Log.e(TAG, "恢复缓存 join-room 失败", e)
            }
        }

        // 设置默认事件监听
        setupDefaultListeners()
    }

    companion object {
        @Volatile
        private var instance: SocketManagerSimple? = null

        fun getInstance(context: Context): SocketManagerSimple {
            // This is double-checked locking on the @Volatile field; only the first caller's
            // context is used, and contexts passed later are ignored.
            return instance ?: synchronized(this) {
                instance ?: SocketManagerSimple(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * 连接到Socket服务器
     */
    fun connect() {
        try {
            // Calling connect again while already connected is a no-op.
            if (!socket.connected()) {
                socket.connect()
                Log.d(TAG, "正在连接Socket服务器...")
            }
        } catch (e: Exception) {
            Log.e(TAG, "连接Socket失败", e)
        }
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        try {
            // A client-side disconnect reaches the "disconnect" handler with reason "io client
            // disconnect", so no delayed reconnect is scheduled; the pending bind/join state is
            // kept for the next connect().
            socket.disconnect()
            Log.d(TAG, "已断开Socket连接")
        } catch (e: Exception) {
            Log.e(TAG, "断开Socket失败", e)
        }
    }

    /**
     * 清除所有事件监听器和资源
     */
    fun clearResources() {
        try {
            // 1. 断开连接
            if (socket.connected()) {
                socket.disconnect()
            }

            // 2. 移除所有 Socket 事件监听器
            socket.off()
            Log.d(TAG, "已清除所有Socket事件监听器")

            // 3. 重新挂回默认监听器
            setupDefaultListeners()
            Log.d(TAG, "已重新挂回默认Socket监听器")

            // 4. 清除 SharedPreferences 缓存
            prefs.edit().clear().apply()
            Log.d(TAG, "已清除SharedPreferences缓存")

            // 5. 清空 pending 状态
            pendingBindUserId = null
            pendingJoinRoomData = null
            pendingStartLive = false

            // 6. 清空外部注册的监听器
            newCommentListener = null
            newVoiceCommentListener = null
            forceLogoutListener = null

            Log.d(TAG, "✅ Socket资源已完全清理")
        } catch (e: Exception) {
            Log.e(TAG, "清理Socket资源失败", e)
        }
    }

    /**
     * 检查连接状态
     */
    fun isConnected(): Boolean {
        return socket.connected()
    }

    /**
     * 绑定用户
     */
    fun bindUser(userId: String) {
        // The ID is stored before the emit, so every later connect re-sends bind-user, even when
        // it was already sent immediately.
        pendingBindUserId = userId
        prefs.edit().putString(PREF_PENDING_BIND_USER_ID, userId).apply()
        Log.d(TAG, "📝 bindUser 被调用: $userId, Socket.connected: ${socket.connected()}")
        if (socket.connected()) {
            socket.emit("bind-user", JSONObject().apply {
                put("userId", userId)
            })
            Log.d(TAG, "✅ bind-user 事件已立即发送: $userId")
        } else {
            Log.w(TAG, "⏳ Socket未连接，已缓存bind-user: $userId")
        }
    }

    /**
     * 加入直播间（使用anchorId和其他必要参数）
     * 
     * @param anchorId 主播ID
     * @param username 用户名
     * @param isAnchor 是否为主播（false表示观众，true表示主播）
     * @param userId 用户ID
     */
    fun joinRoomWithAnchorId(anchorId: String, username: String, isAnchor: Boolean, userId: String) {
        // 构建 join-room 事件的数据
        val data = JSONObject().apply {
            put("anchorId", anchorId)
            put("username", username)
            put("isAnchor", isAnchor)
            put("userId", userId)
        }

        Log.d(TAG, "📝 joinRoomWithAnchorId 被调用:")
        Log.d(TAG, "   anchorId: $anchorId")
        Log.d(TAG, "   username: $username")
        Log.d(TAG, "   isAnchor: $isAnchor")
        Log.d(TAG, "   userId: $userId")
        Log.d(TAG, "   Socket.connected: ${socket.connected()}")

        // 缓存 join-room 载荷（结构化，重连时在 connect 回调中发送）
        try {
            // This is the same content as data, serialized into the prefs string that init parses
            // back.
            val cacheObj = JSONObject().apply {
                put("anchorId", anchorId)
                put("username", username)
                put("isAnchor", isAnchor)
                put("userId", userId)
            }
            prefs.edit().putString(PREF_PENDING_JOIN_ROOM_JSON, cacheObj.toString()).apply()
            // 同时记录到内存中
            pendingJoinRoomData = mapOf(
                "anchorId" to anchorId,
                "username" to username,
                "isAnchor" to isAnchor,
                "userId" to userId
            )
            Log.d(TAG, "✅ join-room 数据已缓存")
        } catch (e: Exception) {
            Log.e(TAG, "缓存 join-room 失败", e)
        }

        // 如果 Socket 已连接，立即发送
        if (socket.connected()) {
            socket.emit("join-room", data)
            Log.d(TAG, "✅ join-room 事件已立即发送")
        } else {
            Log.w(TAG, "⏳ Socket未连接，已缓存 join-room 数据，将在连接后发送")
        }
    }

    /**
     * 发送评论
     */
    fun sendComment(content: String, roomId: String, username: String, userId: String) {
        try {
            socket.emit("live-comment", JSONObject().apply {
                put("content", content)
            })
            Log.d(TAG, "发送评论: $content")
        } catch (e: Exception) {
            Log.e(TAG, "发送评论失败", e)
        }
    }

    /**
     * 开始直播
     */
    fun startLive() {
        try {
            // If offline, a single flag is set; several calls while disconnected still produce one
            // start-live on connect.
            if (socket.connected()) {
                socket.emit("start-live")
                Log.d(TAG, "发送开播事件")
            } else {
                pendingStartLive = true
                Log.w(TAG, "⏳ Socket未连接，已缓存start-live，将在连接后发送")
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送开播事件失败", e)
        }
    }

    /**
     * 结束直播
     */
    fun endLive() {
        try {
            // This emits without a connection check or caching, so it is handed straight to the
            // socket regardless of connection state.
            socket.emit("end-live")
            Log.d(TAG, "发送结束直播事件")
        } catch (e: Exception) {
            Log.e(TAG, "发送结束直播事件失败", e)
        }
    }

    /**
     * 切换语音评论开关
     */
    fun toggleVoiceComment(allowVoiceComment: Boolean) {
        try {
            socket.emit("toggle-voice-comment", JSONObject().apply {
                put("allowVoiceComment", allowVoiceComment)
            })
            Log.d(TAG, "切换语音评论: $allowVoiceComment")
        } catch (e: Exception) {
            Log.e(TAG, "切换语音评论失败", e)
        }
    }

    /**
     * 发送语音评论
     */
    fun sendVoiceComment(url: String, duration: String, roomId: String, username: String, userId: String) {
        try {
            socket.emit("voice-comment", JSONObject().apply {
                put("url", url)
                put("duration", duration)
            })
            Log.d(TAG, "发送语音评论: $url, 时长: $duration")
        } catch (e: Exception) {
            Log.e(TAG, "发送语音评论失败", e)
        }
    }

    /**
     * 设置新评论监听器
     */
    fun setNewCommentListener(listener: (JSONObject?) -> Unit) {
        newCommentListener = listener
    }

    /**
     * 设置新语音评论监听器
     */
    fun setNewVoiceCommentListener(listener: (JSONObject?) -> Unit) {
        newVoiceCommentListener = listener
    }

    /**
     * 设置强制下线监听器
     */
    fun setForceLogoutListener(listener: (String?) -> Unit) {
        forceLogoutListener = listener
    }

    /**
     * 设置连接状态监听器
     */
    fun setConnectionStatusListener(listener: (Boolean) -> Unit) {
        connectionStatusListener = listener
    }

    /**
     * 监听自定义事件
     */
    fun onEvent(event: String, listener: (Array<Any>) -> Unit) {
        // Each call adds another handler; registering the same event twice makes the listener run
        // twice per event.
        socket.on(event) { args ->
            try {
                listener(args)
            } catch (e: Exception) {
                Log.e(TAG, "处理事件失败: $event", e)
            }
        }
    }

    /**
     * 发送自定义事件
     */
    fun emit(event: String, data: Any) {
        try {
            if (socket.connected()) {
                // A Map is wrapped into a JSONObject, and other values are passed to the socket
                // unchanged; while disconnected the event is dropped, not cached.
                when (data) {
                    is JSONObject -> socket.emit(event, data)  // 直接发送 JSONObject
                    is Map<*, *> -> socket.emit(event, JSONObject(data))
                    else -> socket.emit(event, data)
                }
                Log.d(TAG, "发送事件: $event")
            } else {
                Log.w(TAG, "Socket未连接，无法发送事件: $event")
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送事件失败: $event", e)
        }
    }

    /**
     * 设置默认事件监听
     */
    private fun setupDefaultListeners() {
        // 新评论
        socket.on("new-comment") { args ->
            try {
                // With no arguments, args[0] throws and the catch logs it; a payload that is not a
                // JSONObject reaches the listener as null.
                val data = args[0] as? JSONObject
                newCommentListener?.invoke(data)
            } catch (e: Exception) {
                Log.e(TAG, "处理新评论失败", e)
            }
        }

        // 新语音评论
        socket.on("new-voice-comment") { args ->
            try {
                val data = args[0] as? JSONObject
                newVoiceCommentListener?.invoke(data)
            } catch (e: Exception) {
                Log.e(TAG, "处理语音评论失败", e)
            }
        }

        // 强制下线
        socket.on("force-logout") { args ->
            try {
                val data = args[0] as? JSONObject
                // The reason is "" when the key is missing, and null when the payload is not a
                // JSONObject.
                val reason = data?.optString("reason", "")
                forceLogoutListener?.invoke(reason)
            } catch (e: Exception) {
                Log.e(TAG, "处理强制下线失败", e)
            }
        }

        // 连接成功
        socket.on("connect") {
            Log.d(TAG, "✅ Socket连接成功")
            Log.d(TAG, "   Socket.connected(): ${socket.connected()}")
            connectionStatusListener?.invoke(true)

            // 恢复绑定与加入房间
            val bindId = pendingBindUserId
            if (bindId != null) {
                Log.d(TAG, "📤 恢复绑定用户: $bindId")
                socket.emit("bind-user", JSONObject().apply {
                    put("userId", bindId)
                })
                Log.d(TAG, "   bind-user 事件已发送")
            } else {
                Log.d(TAG, "   无缓存的 bind-user")
            }

            // 恢复 join-room 数据
            val joinData = pendingJoinRoomData
            if (joinData != null) {
                if (joinData is Map<*, *>) {
                    val joinObj = JSONObject().apply {
                        // Values come from the Map built in init or joinRoomWithAnchorId, so all
                        // four keys are present.
                        put("anchorId", joinData["anchorId"])
                        put("username", joinData["username"])
                        put("isAnchor", joinData["isAnchor"])
                        put("userId", joinData["userId"])
                    }
                    Log.d(TAG, "📤 恢复加入房间: ${joinData["anchorId"]}")
                    Log.d(TAG, "   join-room 数据: $joinObj")
                    socket.emit("join-room", joinObj)
                    Log.d(TAG, "   join-room 事件已发送")
                }
            } else {
                Log.d(TAG, "   无缓存的 join-room")
            }

            if (pendingStartLive) {
                // The flag is cleared before emitting, so start-live is replayed once, unlike bind
                // and join, which repeat on each connect.
                pendingStartLive = false
                socket.emit("start-live")
                Log.d(TAG, "📤 恢复发送start-live")
            }
        }

        // 断开连接 - 自动重连（主动调用 disconnect/clearResources 断开时不重连）
        socket.on("disconnect") {
            Log.d(TAG, "Socket已断开")
            connectionStatusListener?.invoke(false)
            // Only a disconnect the client asked for skips the manual retry; server-side or
            // transport drops fall through.
            if (it.getOrNull(0) == "io client disconnect") return@on
            // 延迟重连
            Handler(Looper.getMainLooper()).postDelayed({
                if (!socket.connected()) {
                    Log.d(TAG, "🔄 Socket断开后自动重连...")
                    socket.connect()
                }
            }, 3000) // 3秒后重连
        }

        // 重连成功
        socket.on("reconnect") { args ->
            val attemptNumber = args.getOrNull(0) as? Int ?: 0
            Log.d(TAG, "✅ Socket重连成功，重连次数: $attemptNumber")
        }

        // 重连失败
        socket.on("reconnect_failed") {
            Log.w(TAG, "⚠️ Socket重连失败: $it")
        }

        // 错误
        socket.on("error") {
            // contentToString prints every argument in the array, for example "[some error]".
            val errorMsg = it.contentToString()
            Log.e(TAG, "Socket错误: $errorMsg")
        }

    }
}
