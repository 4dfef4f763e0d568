package com.pedro.encoder.input.video

/**
 * 替身（stubs/）：RTMP 摄像头库的 CameraHelper，只含摄像头朝向。
 */
class CameraHelper {
    enum class Facing { BACK, FRONT }
}
