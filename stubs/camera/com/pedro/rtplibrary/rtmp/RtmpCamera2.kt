package com.pedro.rtplibrary.rtmp

import com.pedro.encoder.input.video.CameraHelper
import com.pedro.rtplibrary.view.OpenGlView
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import net.ossrs.rtmp.ConnectCheckerRtmp

/**
 * 替身（stubs/）：RTMP 摄像头库的 RtmpCamera2。没有摄像头和编码器：
 * 它保存调用方读取的状态（预览、编码器准备、推流、音频开关、朝向），
 * startStream 在后台连接推流地址的主机和端口，按编码码率（音频关闭时只有视频码率）写入占位数据，
 * 每秒回报实际写出的码率；服务器拒绝、断开时像真实库一样回调 ConnectCheckerRtmp。
 */
class RtmpCamera2(private val openGlView: OpenGlView, private val connectChecker: ConnectCheckerRtmp) {

    var isOnPreview = false
        private set
    var isStreaming = false
        private set
    var isAudioMuted = false
        private set
    var cameraFacing = CameraHelper.Facing.BACK
        private set
    private var videoBitrate = 0
    private var audioBitrate = 0
    @Volatile private var socket: Socket? = null

    /**
     * All arguments but bitrate are ignored and true is always returned. The library instead sets
     * up the microphone and audio encoder and reports whether that worked.
     */
    fun prepareAudio(bitrate: Int, sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean {
        audioBitrate = bitrate
        return true
    }

    fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, iFrameInterval: Int, rotation: Int): Boolean {
        if (width <= 0 || height <= 0 || fps <= 0 || bitrate <= 0) return false
        videoBitrate = bitrate
        return true
    }

    fun prepareVideo(): Boolean = prepareVideo(640, 480, 30, 1200 * 1024, 2, 0)

    fun startPreview() {
        isOnPreview = openGlView.holder.surface?.isValid == true
    }

    fun startPreview(facing: CameraHelper.Facing, width: Int, height: Int, rotation: Int) {
        cameraFacing = facing
        startPreview()
    }

    fun stopPreview() {
        isOnPreview = false
    }

    fun switchCamera() {
        cameraFacing = if (cameraFacing == CameraHelper.Facing.FRONT) CameraHelper.Facing.BACK else CameraHelper.Facing.FRONT
    }

    fun disableAudio() {
        isAudioMuted = true
    }

    fun enableAudio() {
        isAudioMuted = false
    }

    fun startStream(url: String) {
        if (isStreaming) return
        isStreaming = true
        Thread({ push(url) }, "rtmp-push").start()
    }

    fun stopStream() {
        isStreaming = false
        socket?.close()
        socket = null
    }

    private fun push(url: String) {
        val s = Socket()
        socket = s
        try {
            // Only a plain TCP connection is opened and zero bytes are written. The library sends
            // an RTMP handshake and encoded media, so success here means only that the port
            // accepted a connection.
            val uri = URI(url)
            s.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 1935), 5000)
        } catch (e: Exception) {
            if (socket === s) {
                isStreaming = false
                connectChecker.onConnectionFailedRtmp("连接推流服务器失败: ${e.message}")
            }
            return
        }
        connectChecker.onConnectionSuccessRtmp()
        // 服务器关闭连接时读到 -1
        Thread({
            try { while (s.getInputStream().read() != -1) {} } catch (_: IOException) {}
            try { s.shutdownOutput() } catch (_: IOException) {}
        }, "rtmp-read").start()
        try {
            val out = s.getOutputStream()
            var second = System.currentTimeMillis()
            var sent = 0L
            while (socket === s) {
                val bits = videoBitrate + if (isAudioMuted) 0 else audioBitrate
                val chunk = ByteArray(bits / 8 / 10)
                out.write(chunk)
                sent += chunk.size
                Thread.sleep(100)
                if (System.currentTimeMillis() - second >= 1000) {
                    connectChecker.onNewBitrateRtmp(sent * 8 * 1000 / (System.currentTimeMillis() - second))
                    second = System.currentTimeMillis()
                    sent = 0
                }
            }
        } catch (e: Exception) {
            if (socket === s) {
                isStreaming = false
                socket = null
                connectChecker.onDisconnectRtmp()
            }
        }
    }
}
