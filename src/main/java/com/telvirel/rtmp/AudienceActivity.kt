/*
 * Plays a live HLS stream for the anchor ID passed in the launching intent, showing progress and
 * errors in one text view. onCreate binds the views, then parseIntent builds the stream URL, media
 * source, buffer policy and player, and attaches a listener that maps playback states to status
 * text. The player exists only when an anchor ID is present and setup gets far enough to assign
 * it, so the lifecycle callbacks check isInitialized before touching it.
 */
package com.telvirel.rtmp

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource

class AudienceActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var tvAnchorInfo: TextView
    private lateinit var exoPlayer: ExoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audience)

        initViews()
        parseIntent()
    }

    private fun initViews() {
        playerView = findViewById(R.id.playerView)
        tvAnchorInfo = findViewById(R.id.tvAnchorInfo)

        findViewById<Button>(R.id.btnBack).setOnClickListener {
            finish()
        }
    }

    /**
     * Returns early without creating a player when the anchorId extra is absent; an empty ID is
     * not rejected and still yields a URL.
     */
    private fun parseIntent() {
        val anchorId = intent.getStringExtra("anchorId")
        if (anchorId == null) {
            tvAnchorInfo.text = "错误：缺少主播ID"
            return
        }

        // 解析标题，可能为null或空
        val title = intent.getStringExtra("title")?.takeIf { it.isNotEmpty() } ?: "观看主播直播"
        tvAnchorInfo.text = title

        // 使用主播ID构建 HLS 直播流地址
        val hlsUrl = "https://live.stream.example/hls/$anchorId.m3u8"

        // 开始加载视频
        tvAnchorInfo.text = "正在加载直播..."
        try {
            // 使用HLS数据源
            val dataSourceFactory = DefaultDataSource.Factory(this)
            // Chunkless preparation lets the source prepare from the playlist alone when it
            // declares enough codec information, skipping the first segment download.
            val mediaSource = HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(MediaItem.fromUri(Uri.parse(hlsUrl)))

            // Playback starts once 2.5 s is buffered, or 5 s after a stall; loading stops at 50 s
            // and resumes below 10 s. A target of -1 leaves the byte budget to the library
            // default, and time thresholds take priority over it.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    10000, // minBufferMs
                    50000, // maxBufferMs
                    2500,  // bufferForPlaybackMs
                    5000   // bufferForPlaybackAfterRebufferMs
                )
                .setTargetBufferBytes(-1)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

            exoPlayer = ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build()

            playerView.player = exoPlayer
            exoPlayer.setMediaSource(mediaSource)
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true

            // 监听播放状态
            exoPlayer.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    tvAnchorInfo.text = "播放错误: ${error.message}"
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_BUFFERING -> tvAnchorInfo.text = "正在缓冲..."
                        Player.STATE_READY -> tvAnchorInfo.text = "正在播放直播"
                        Player.STATE_ENDED -> tvAnchorInfo.text = "直播已结束"
                        // 出错后播放器回到 IDLE，保留错误信息
                        Player.STATE_IDLE -> if (exoPlayer.playerError == null) tvAnchorInfo.text = "准备播放..."
                    }
                }
            })
        } catch (e: Exception) {
            // Reports setup failure in the status text; if the failure came before the player was
            // assigned, the property stays uninitialised, so the lifecycle methods test it first.
            tvAnchorInfo.text = "初始化播放器失败: ${e.message}"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 缺少主播ID或初始化失败时播放器不存在
        if (::exoPlayer.isInitialized) {
            exoPlayer.release()
        }
    }

    override fun onPause() {
        super.onPause()
        if (::exoPlayer.isInitialized) {
            exoPlayer.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::exoPlayer.isInitialized) {
            // Only re-enables playWhenReady; a player that errored into IDLE stays idle because
            // prepare is not called again here.
            exoPlayer.playWhenReady = true
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
