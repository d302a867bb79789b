/*
 * Builds callbacks keyed by kind that connect outside sources to a shared MutableState. One kind
 * watches the system animator duration scale through a ContentObserver, one publishes the voice
 * playback position, and one attaches a lifecycle observer. The last kind runs a tap action only
 * when the state is false. The effect kinds register in invoke and unregister in the scope's
 * onDispose, so each registration lasts exactly as long as the effect.
 */
package com.dalbenex.eltatec.utils

import android.animation.ValueAnimator
import android.database.ContentObserver
import android.content.ContentResolver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.Lifecycle
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback

internal class ObserverEffectFunction(
    private val captured: Any,
    private val state: MutableState<Any?>,
    private val kind: Int,
) : (Any) -> Any {

    /**
     * The State-typed overload always selects kind 3, the tap branch, with the constructor
     * arguments given in swapped order.
     */
    constructor(state: MutableState<Any?>, captured: State<Any?>) : this(captured, state, 3)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any): Any = when (kind) {
        0 -> {
            // Watches the system animation scale setting while the effect is active.
            val resolver = captured as ContentResolver
            val scope = value as DisposableEffectScope
            // A main-looper Handler makes onChange run on the main thread, which is where the
            // state writes happen.
            val handler = Handler(Looper.getMainLooper())
            val observer = DecorativeMotionObserver(state, handler)
            // With notifyForDescendants set to false, only changes to this exact setting URI are
            // reported. The state is not written at registration, only after the first change.
            resolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                false,
                observer,
            )
            scope.onDispose { resolver.unregisterContentObserver(observer) }
        }
        1 -> {
            // Publishes the playback position in seconds while this key is the current track.
            val playbackKey = captured as String
            value as Long
            val current = VoicePlayback.current
            var position: Double? = null
            // If no track is current, or a different key is playing, position stays null, which
            // clears any earlier value.
            if (current?.key == playbackKey) {
                val player = VoicePlayback.player
                // currentPosition is in milliseconds, so 1500 becomes 1.5. A missing player counts
                // as 0.0.
                position = (player?.currentPosition ?: 0L) / 1000.0
            }
            state.value = position
            Unit
        }
        2 -> {
            val lifecycle = captured as Lifecycle
            val scope = value as DisposableEffectScope
            // Mode 1 is passed to the helper, and the observer is removed when the effect is
            // disposed.
            val observer = ResumedStateObserver(lifecycle, state, 1)
            lifecycle.addObserver(observer)
            scope.onDispose { lifecycle.removeObserver(observer) }
        }
        else -> {
            val onTap = captured as State<() -> Unit>
            value as Offset
            // The flag is read at tap time, so a true value suppresses the tap. The current lambda
            // is read from onTap at that moment, not captured earlier.
            if (!(state as MutableState<Boolean>).value) {
                onTap.value()
            }
            Unit
        }
    }
}

/** Writes whether animators are enabled into [state] whenever the animation scale setting changes. */
private class DecorativeMotionObserver(
    private val state: MutableState<Any?>,
    handler: Handler,
) : ContentObserver(handler) {
    /**
     * areAnimatorsEnabled is false when the duration scale is 0, so the state becomes false when
     * animations are turned off.
     */
    override fun onChange(selfChange: Boolean) {
        state.value = ValueAnimator.areAnimatorsEnabled()
    }
}
