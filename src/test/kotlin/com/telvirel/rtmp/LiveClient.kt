/*
 * Socket.IO client that tests use as a second device in anchor u1001's room. The constructor
 * registers listeners, connects, binds the user and joins, blocking until room-joined arrives;
 * events keeps every listened payload in arrival order for received to filter.
 */
package com.telvirel.rtmp

import com.telvirel.rtmp.StubServer.waitUntil
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * 测试辅助：另一台设备上的 Socket.IO 客户端，绑定用户并加入主播 u1001 的直播间，记下收到的事件
 */
class LiveClient(userId: String, username: String, isAnchor: Boolean = false) {
    /**
     * Copy-on-write because socket callbacks append from socket threads while test code reads.
     */
    val events = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    /**
     * forceNew gives each client its own connection, and with reconnection off a disconnect stays
     * final.
     */
    val socket: Socket = IO.socket("https://anchor.example/live", IO.Options().apply { forceNew = true; reconnection = false })
    private val join = JSONObject().put("anchorId", "u1001").put("username", username).put("isAnchor", isAnchor).put("userId", userId)

    init {
        listOf("room-joined", "new-comment", "user-muted", "user-kicked", "join-refused", "voice-comment-setting-changed")
            .forEach { name -> socket.on(name) { args -> events.add(name to args[0] as JSONObject) } }
        socket.connect()
        waitUntil { socket.connected() }
        emit("bind-user", JSONObject().put("userId", userId))
        joinRoom()
        waitUntil { received("room-joined").isNotEmpty() }
    }

    /**
     * Resends the same join payload; tests use it to rejoin after a kick.
     */
    fun joinRoom() = emit("join-room", join)
    fun emit(event: String, data: JSONObject = JSONObject()) { socket.emit(event, data) }
    fun comment(content: String) = emit("live-comment", JSONObject().put("content", content))
    fun received(event: String) = events.filter { it.first == event }.map { it.second }
}
