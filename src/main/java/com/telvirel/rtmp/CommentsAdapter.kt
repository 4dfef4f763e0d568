/*
 * Shows a mutable list of comments as rows, each with either text or a voice clip with a play
 * button. The adapter remembers the URL of the clip now playing. updatePlayingVoice stores it and
 * rebinds every row, so the row whose voiceUrl matches shows a pause symbol and a looping wave
 * animation, while every other voice row shows play with the bars at rest. Taps and long presses
 * only report to the registered listeners, and onViewRecycled stops any running animation before a
 * row view is reused.
 */
package com.telvirel.rtmp

import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * 评论适配器 - 支持文字评论和语音评论
 */
class CommentsAdapter(private val comments: MutableList<Comment>) : RecyclerView.Adapter<CommentsAdapter.CommentViewHolder>() {

    interface OnCommentLongClickListener {
        fun onCommentLongClick(comment: Comment)
    }

    interface OnVoiceCommentPlayListener {
        fun onPlayVoice(url: String)
    }

    private var onCommentLongClickListener: OnCommentLongClickListener? = null
    private var onVoiceCommentPlayListener: OnVoiceCommentPlayListener? = null
    private var currentPlayingUrl: String = ""

    fun setOnCommentLongClickListener(listener: OnCommentLongClickListener) {
        onCommentLongClickListener = listener
    }

    fun setOnVoiceCommentPlayListener(listener: OnVoiceCommentPlayListener) {
        onVoiceCommentPlayListener = listener
    }

    fun updatePlayingVoice(url: String?) {
        // A null argument is stored as an empty string, so the stored URL is never null when rows
        // are bound.
        currentPlayingUrl = url ?: ""
        // The previous and new playing rows are not tracked by position, so every row is rebound
        // to update both.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_comment, parent, false)
        return CommentViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val comment = comments[position]
        // Listeners are read at bind time, so a listener set later reaches already bound rows only
        // on their next bind.
        holder.bind(comment, onCommentLongClickListener, onVoiceCommentPlayListener, currentPlayingUrl)
    }

    override fun getItemCount(): Int = comments.size

    override fun onViewRecycled(holder: CommentViewHolder) {
        holder.recycle()
    }

    class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvUserName: TextView = itemView.findViewById(R.id.tvUserName)
        private val tvComment: TextView = itemView.findViewById(R.id.tvComment)
        private val llVoiceComment: LinearLayout = itemView.findViewById(R.id.llVoiceComment)
        private val tvVoiceDuration: TextView = itemView.findViewById(R.id.tvVoiceDuration)
        private val btnPlayVoice: Button = itemView.findViewById(R.id.btnPlayVoice)
        private val llWaveAnimation: LinearLayout = itemView.findViewById(R.id.llWaveAnimation)
        private val wave1: View = itemView.findViewById(R.id.wave1)
        private val wave2: View = itemView.findViewById(R.id.wave2)
        private val wave3: View = itemView.findViewById(R.id.wave3)
        private val wave4: View = itemView.findViewById(R.id.wave4)
        private val wave5: View = itemView.findViewById(R.id.wave5)
        
        private var waveAnimator: ValueAnimator? = null

        fun bind(
            comment: Comment,
            listener: OnCommentLongClickListener?,
            voiceListener: OnVoiceCommentPlayListener?,
            playingUrl: String
        ) {
            // A full-width colon is appended after the user name.
            tvUserName.text = "${comment.userName}："
            
            if (comment.isVoiceComment) {
                // 语音评论
                tvComment.visibility = View.GONE
                llVoiceComment.visibility = View.VISIBLE
                tvVoiceDuration.text = comment.voiceDuration
                
                // 检查是否正在播放当前语音
                val isPlaying = comment.voiceUrl == playingUrl
                // The play button only reports the clip's URL. The pause symbol appears only after
                // the listener calls updatePlayingVoice with that URL.
                btnPlayVoice.text = if (isPlaying) "⏸" else "▶"
                
                // 启动或停止波浪动画
                if (isPlaying) {
                    startWaveAnimation()
                } else {
                    stopWaveAnimation()
                }
                
                btnPlayVoice.setOnClickListener {
                    voiceListener?.onPlayVoice(comment.voiceUrl)
                }
            } else {
                // 文字评论（复用的行可能还在播放语音动画）
                tvComment.visibility = View.VISIBLE
                llVoiceComment.visibility = View.GONE
                tvComment.text = comment.content
                stopWaveAnimation()
            }
            
            // This is set again on every bind, so a reused row reports its current comment.
            // Returning true consumes the long press.
            itemView.setOnLongClickListener {
                listener?.onCommentLongClick(comment)
                true
            }
        }
        
        private fun startWaveAnimation() {
            // Rebinding a playing row calls this again, so the old animator is cancelled first to
            // keep two animators from writing the same bars.
            waveAnimator?.cancel()
            
            val waves = listOf(wave1, wave2, wave3, wave4, wave5)
            
            waveAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                // Each cycle takes 800 ms, and the animation repeats from 0 until it is cancelled.
                duration = 800
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                addUpdateListener { animator ->
                    val progress = animator.animatedValue as Float
                    waves.forEachIndexed { index, wave ->
                        // 每个波浪有不同的相位偏移
                        val offset = index * 0.2f
                        // Each offset of 0.2 shifts a bar by a fifth of a cycle, so the five bars
                        // cover one full wave. For example, at progress 0, bar 0 gets 0.5 +
                        // 0.5·sin(0) = 0.5, and bar 1 gets 0.5 + 0.5·sin(0.4π) ≈ 0.976. The raw
                        // value stays within 0 to 1, so coerceIn lifts values below 0.3 to 0.3 and
                        // its upper limit of 1.5 is never reached.
                        val scale = (0.5 + 0.5 * Math.sin((progress + offset) * 2 * Math.PI)).toFloat()
                        wave.scaleY = scale.coerceIn(0.3f, 1.5f)
                    }
                }
                start()
            }
        }
        
        private fun stopWaveAnimation() {
            waveAnimator?.cancel()
            // Clearing the reference makes later stops cancel nothing, and resetting the bars to a
            // scale of 1 undoes the last animated frame.
            waveAnimator = null
            listOf(wave1, wave2, wave3, wave4, wave5).forEach {
                it.scaleY = 1f
            }
        }
        
        fun recycle() {
            stopWaveAnimation()
        }
    }
}
