/*
 * Wraps one lazily built ExoPlayer and forwards its passive stops, playback end and errors to the
 * MediaEngine callbacks, but only while boundId is non-null. getOrCreatePlayer builds and caches
 * the player on first use. reset clears boundId before stopping, so listener events caused by the
 * stop are not forwarded.
 */
package com.dalbenex.eltatec.ui.component.common.media

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.dalbenex.eltatec.utils.LogUtil

class ExoMediaEngine(
    private val context: Context
) : MediaEngine {

    override var boundId: String? = null

    override var onInterrupted: (() -> Unit)? = null
    override var onEnded: (() -> Unit)? = null
    override var onFailed: ((String?) -> Unit)? = null

    var player: ExoPlayer? = null

    fun getOrCreatePlayer(): ExoPlayer {
        // Returning the cached instance means the listener below is attached once per player.
        player?.let { return it }

        val exo = ExoPlayer.Builder(context).build().apply {
            // Passing true lets ExoPlayer request and drop audio focus itself, so a focus loss
            // arrives as the playWhenReady change handled in the listener.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true // handleAudioFocus
            )
            // Headphone unplug pauses playback and is reported with the AUDIO_BECOMING_NOISY
            // reason.
            setHandleAudioBecomingNoisy(true)

            addListener(object : Player.Listener {
                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    // 只在“被动停播”（失去音频焦点、耳机拔出）时回调
                    if (!playWhenReady && boundId != null) {
                        // Pauses with any other reason, such as a user request, do not trigger
                        // onInterrupted.
                        if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS ||
                            reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY
                        ) {
                            onInterrupted?.invoke()
                        }
                    }
                }

                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED && boundId != null) {
                        onEnded?.invoke()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    LogUtil.d("MediaPlayer", "onPlayerError: ${error.errorCodeName}")
                    // Only the error code name is logged; the callback always receives null as its
                    // message.
                    if (boundId != null) {
                        onFailed?.invoke(null)
                    }
                }
            })
        }

        player = exo
        return exo
    }

    /**
     * boundId goes null first so the listener guards ignore events from stop and clearMediaItems.
     */
    override fun reset() {
        boundId = null
        player?.stop()
        player?.clearMediaItems()
    }

}
