/*
 * Lets a single class implementing (Any?) -> Any? stand in for four different callbacks. Each
 * constructor fixes kind and places its arguments in the untyped fields state, subject, secondary
 * and tertiary. invoke casts these fields back by kind. The argument is expected to be an Offset
 * for kind 0, a DisposableEffectScope for kinds 1 and 2, and an AsyncImagePainter.State.Error for
 * kind 3. A mismatched argument or field fails its cast with a ClassCastException.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImagePainter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared body for several one-argument callbacks; [kind] selects which one runs:
 * 0 handles a photo loupe tap, 1 and 2 are the ExoPlayer disposable effects,
 * 3 handles an image load error.
 */
class EffectLambda : (Any?) -> Any? {
    /**
     * Only the values 0 to 3 are set, one per constructor, and the value never changes afterwards.
     */
    val kind: Int
    val state: MutableState<Any?>
    /**
     * subject, secondary and tertiary mean different things per kind: for example, subject is the
     * coroutine scope for 0, the callback for 1, the player for 2 and the model for 3.
     */
    val subject: Any?
    val secondary: Any?
    val tertiary: Any?

    /** Removes the lifecycle hookup when the effect leaves the composition. */
    constructor(
        state: MutableState<Any?>,
        callback: Function1<*, *>,
        lifecycle: Lifecycle,
        owner: LifecycleOwner,
    ) {
        kind = 1
        this.state = state
        this.subject = callback
        this.secondary = lifecycle
        this.tertiary = owner
    }

    /** Attaches a player listener while the effect is active. */
    constructor(
        player: ExoPlayer?,
        listenedState: State<*>,
        state: MutableState<Any?>,
        extraState: MutableState<Any?>,
    ) {
        kind = 2
        this.subject = player
        this.tertiary = listenedState
        this.state = state
        this.secondary = extraState
    }

    /** Image load error: clears [flag] and may record the attempt count in [retry]. */
    constructor(
        model: Any?,
        flag: MutableState<Any?>,
        attempts: MutableState<Any?>,
        retry: MutableState<Any?>,
    ) {
        kind = 3
        this.subject = model
        this.state = flag
        this.secondary = attempts
        this.tertiary = retry
    }

    /** Photo loupe tap: stores the offset, animates towards it and toggles the loupe. */
    constructor(
        scope: CoroutineScope,
        tapOffset: MutableState<Any?>,
        animatable: Animatable<Offset, AnimationVector2D>,
        loupeShown: MutableState<Any?>,
    ) {
        kind = 0
        this.subject = scope
        this.state = tapOffset
        this.tertiary = animatable
        this.secondary = loupeShown
    }

    /**
     * The generic casts below are unchecked at run time, so a wrong type parameter only fails
     * later, when the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                val scope = subject as CoroutineScope
                val animatable = tertiary as Animatable<Offset, AnimationVector2D>
                val loupeShown = secondary as MutableState<Any?>
                // The tapped offset is stored and the loupe toggled at once, while the animation
                // toward the offset runs later in the launched coroutine.
                val offset = p1 as Offset
                state.value = offset
                scope.launch { animatable.animateTo(offset) }
                // Assumes the loupe state already holds a Boolean; null or another type fails this
                // cast.
                loupeShown.value = !(loupeShown.value as Boolean)
                Unit
            }
            1 -> {
                val callback = subject as Function1<*, *>
                val lifecycle = secondary as Lifecycle
                val owner = tertiary as LifecycleOwner
                // The cast only checks the argument type; the effect scope is not otherwise used.
                p1 as DisposableEffectScope
                ExoPlayerReleaseDispose(state as MutableState<ExoPlayer?>, callback as (ExoPlayer?) -> Unit, lifecycle, owner)
            }
            2 -> {
                val player = subject as ExoPlayer?
                val listenedState = tertiary as State<*>
                val extraState = secondary as MutableState<Any?>
                p1 as DisposableEffectScope
                // A null player gets no listener.
                if (player == null) {
                    ExoPlayerNoOpDispose1()
                } else {
                    // The same listener instance is added to the player and handed to the dispose
                    // object built with it.
                    val listener = PlayerListener(listenedState as State<(Float, Float) -> Unit>, state as MutableState<Boolean>, extraState as MutableState<Long?>)
                    player.addListener(listener)
                    ExoPlayerRemoveListenerDispose(player, listener)
                }
            }
            else -> {
                // Only kind 3 reaches this branch, since no constructor sets any other value.
                val attempts = secondary as MutableState<*>
                val retry = tertiary as MutableState<Any?>
                p1 as AsyncImagePainter.State.Error
                state.value = false
                // The retry count is recorded only for a non-blank model with fewer than 2
                // attempts: attempts 1 sets retry to 1, while attempts 2, or a null or blank
                // model, leaves retry unchanged. The loading flag is cleared in every case.
                if (subject != null && !subject.toString().isBlank() && (attempts.value as Number).toInt() < 2) {
                    retry.value = (attempts.value as Number).toInt()
                }
                Unit
            }
        }
    }
}
