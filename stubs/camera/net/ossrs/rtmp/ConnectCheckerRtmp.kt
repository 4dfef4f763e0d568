package net.ossrs.rtmp

/**
 * 替身（stubs/）：RTMP 摄像头库的连接回调接口，只含 RtmpManager 实现的方法。
 */
interface ConnectCheckerRtmp {
    fun onConnectionSuccessRtmp()
    fun onConnectionFailedRtmp(reason: String)
    fun onNewBitrateRtmp(bitrate: Long)
    fun onDisconnectRtmp()
    fun onAuthErrorRtmp()
    fun onAuthSuccessRtmp()
}
