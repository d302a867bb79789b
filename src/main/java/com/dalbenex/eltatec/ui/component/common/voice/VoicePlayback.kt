package com.dalbenex.eltatec.ui.component.common.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.MainThread
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.LogUtil
import com.dalbenex.eltatec.utils.VideoPlaybackCoordinator

/**
 * Single-slot voice player. The current track is held in Compose state so it
 * can be observed from the UI.
 */
@MainThread
object VoicePlayback {
    data class Track(
        val key: String,
        val url: String,
        /** Start / end offsets in seconds; a null end plays to the end of the media. */
        val start: Double = 0.0,
        val end: Double? = null,
    )

    internal var player: ExoPlayer? = null
        private set
    private var appContext: Context? = null

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val listeners = ArrayList<() -> Unit>()
    private val currentState = mutableStateOf<Track?>(null)
    var current: Track?
        get() = currentState.value
        private set(value) { currentState.value = value }

    /** Tracks queued to play back-to-back after the current one. */
    internal var queue: List<Track> = emptyList()

    fun play(context: Context, track: Track) {
        // A blank URL is ignored, so whatever is already playing keeps playing.
        if (track.url.isBlank()) return
        // Silence other media before starting a voice track.
        MediaPlayerManager.shared?.stopAll()
        VideoPlaybackCoordinator.setActiveUrl("")
        // The application context lets the end listener start the next queued track without
        // holding an Activity.
        appContext = context.applicationContext
        // Starting a track drops any pending back-to-back run.
        queue = emptyList()
        // One player is built on first use and reused, so the listener is attached only once.
        val player = this.player ?: ExoPlayer.Builder(context.applicationContext).build().also {
            // Passing false means the player does not manage audio focus itself.
            it.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                false,
            )
            it.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) {
                        val next = queue.firstOrNull()
                        val ctx = appContext
                        if (next != null && ctx != null) {
                            // play() resets the queue, so restore the remainder afterwards.
                            val rest = queue.drop(1)
                            play(ctx, next)
                            queue = rest
                        } else {
                            clear()
                        }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    LogUtil.w("voice playback failed (${error.errorCodeName})")
                    clear()
                    AppFeedback.showError(R.string.fc_voice_playback_error)
                }
            })
            this.player = it
        }
        // Removing the pending watcher first keeps a single 30 ms poll running when one clip
        // replaces another.
        handler.removeCallbacks(clipWatch)
        current = track
        // Seconds become milliseconds, for example a start of 2.5 becomes 2500; a negative start
        // is clamped to 0.
        player.setMediaItem(MediaItem.fromUri(track.url), (track.start * 1000).toLong().coerceAtLeast(0))
        player.prepare()
        player.play()
        // The end offset is enforced by polling, since the media item is loaded without an end.
        if (track.end != null) handler.post(clipWatch)
    }

    /** Current playback as a [0,1] fraction of the track's span, or null when [key] isn't the current track. */
    fun getProgress(key: String, duration: Double?): Float? {
        val track = current?.takeIf { it.key == key } ?: return null
        val player = this.player ?: return 0f
        val pos = player.currentPosition.toDouble() / 1000
        // The span end comes from the track's end, then a positive duration argument, then the
        // player's known duration; otherwise progress is 0.
        val total = track.end ?: (duration?.takeIf { it > 0 } ?: ((player.duration.takeIf { it != C.TIME_UNSET }?.toDouble() ?: 0.0) / 1000).takeIf { it > 0 } ?: return 0f)
        val span = total - track.start
        // With start 10, end 20 and position 15, progress is 0.5. Positions outside the span clamp
        // to 0 or 1.
        return if (span <= 0) 0f else (((pos - track.start) / span).toFloat()).coerceIn(0f, 1f)
    }

    /** Tear everything down — also drops any pending queue. */
    fun stopIfActive() { if (current != null) clear() }

    /** Stop the current track if its key contains [needle]. */
    fun stopForKey(needle: String) { if (current?.key?.contains(needle) == true) clear() }

    fun isCurrent(key: String): Boolean = current?.key == key

    /** Toggle play/stop for a track — tapping the playing one stops it; another switches to it. */
    fun toggle(context: Context, track: Track) {
        // Tracks match by key alone, so a same-key track with a different URL stops playback.
        if (current?.key == track.key) stopIfActive() else play(context, track)
    }

    fun clear() {
        queue = emptyList()
        handler.removeCallbacks(clipWatch)
        player?.stop()
        player?.clearMediaItems()
        current = null
        // A snapshot is iterated, so a listener may change the list while being notified.
        listeners.toList().forEach { it() }
    }

    /** Stop a bounded clip once playback crosses its end timestamp. */
    private val clipWatch = object : Runnable {
        override fun run() {
            val t = current ?: return
            val end = t.end ?: return
            val posSec = (player?.currentPosition ?: 0L).toDouble() / 1000
            // Reaching a clip's end calls clear, which also empties the queue.
            if (posSec >= end) { clear(); return }
            // Check again in 30 ms.
            handler.postDelayed(this, 30)
        }
    }
}
