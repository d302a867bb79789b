package com.dalbenex.eltatec.ui.component.theme

import android.content.Context
import android.media.MediaPlayer
import android.os.SystemClock

/** Plays interface sound cues, skipping a cue repeated within its minimum interval. */
object SemanticInterfaceSounds {
    /** Whether the background player is set up; read and written under [lock]. */
    @JvmField var initialized: Boolean = false
    @JvmField var player: MediaPlayer? = null
    private val playLock = Any()
    private val cadenceLimiter = InterfaceSoundCadenceLimiter()
    @JvmField val lock = Any()

    @JvmStatic
    fun play(context: Context, cue: InterfaceSoundCue) {
        // elapsedRealtime is monotonic, so changes to the wall clock cannot shorten or stretch
        // intervals.
        val now = SystemClock.elapsedRealtime()
        // Only the limiter check is locked; playback happens outside the lock.
        val shouldPlay = synchronized(playLock) { cadenceLimiter.shouldPlay(cue, now) }
        if (shouldPlay) {
            // The application context is passed, so no activity context reaches the player.
            ShortSoundEffectPlayer.playAsset(
                context = context.applicationContext,
                assetName = cue.assetName,
                volume = cue.volume
            )
        }
    }
}
