/*
 * Runs one of many single-argument callbacks chosen by selector, with first, second and third as
 * captured values that each branch casts to its own types. Several branches are DisposableEffect
 * bodies: they register a LifecycleEventObserver and return a result whose onDispose removes it,
 * so the observer lives only as long as the effect. Other branches react to Coil image states,
 * drag start, a finished voice take, playback ticks, a boolean toggle, an SMS code request,
 * graphics-layer updates and semantics. A captured value of the wrong type fails with
 * ClassCastException only when invoke runs, not at construction.
 */
package androidx.lifecycle.compose

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import coil.compose.AsyncImagePainter
import coil.request.NullRequestDataException
import com.dalbenex.eltatec.data.local.LocalData
import com.dalbenex.eltatec.location.AppLocationState
import com.dalbenex.eltatec.ui.component.chat.ChatBottomPanelCollapse
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.chat.ChatVoice
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTakeResult
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.layout.LocalNavigationRibbonEdges
import com.dalbenex.eltatec.ui.component.theme.nextThemeChangeTime
import kotlin.jvm.internal.Ref

// Shared body of several one-argument lambdas; [selector] picks which one runs.
class LifecycleSwitchFunction1(
    @JvmField val first: Any?,
    @JvmField val selector: Int,
    @JvmField val second: Any?,
    @JvmField val third: Any?
) : Function1<Any?, Any?> {

    /**
     * Argument order matters: alpha is stored in second and offset in third, and branch 10 reads
     * them back from those slots.
     */
    constructor(density: Density, offset: State<*>, alpha: State<*>) : this(density, 10, alpha, offset)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? {
        when (selector) {
            0 -> {
                val lifecycleOwner = first as LifecycleOwner
                val event = second as Lifecycle.Event
                val state = third as State<*>
                arg as DisposableEffectScope
                // Only the one event passed in second triggers the callback. state.value is read
                // when the event arrives, so the lambda the state holds at that moment runs, not
                // the one present when the observer was added.
                val activityEventObserver = LifecycleEventObserver { _, e -> if (e == event) (state.value as () -> Unit)() }
                lifecycleOwner.lifecycle.addObserver(activityEventObserver)
                // Removing the observer on dispose stops callbacks once the effect leaves
                // composition or restarts with new keys.
                return arg.onDispose { lifecycleOwner.lifecycle.removeObserver(activityEventObserver) }
            }

            1 -> {
                val lifecycleOwner2 = first as LifecycleOwner
                val lifecycleStartStopEffectScope = second as LifecycleStartStopEffectScope
                val function1 = third as Function1<*, *>
                arg as DisposableEffectScope
                // objectRef holds the result of the last start effect until stop or dispose
                // consumes it; null means nothing is pending.
                val objectRef = Ref.ObjectRef<Any?>()
                val lifecycleStartObserver = LifecycleEventObserver { _, e ->
                    when (e) {
                        // On start the block runs with the shared scope as receiver, and its
                        // returned result is kept for the matching stop.
                        Lifecycle.Event.ON_START -> objectRef.element = (function1 as LifecycleStartStopEffectScope.() -> Any?)(lifecycleStartStopEffectScope)
                        // On stop the pending result's action runs and the slot is cleared, so a
                        // later dispose cannot run it again; a stop with nothing pending does
                        // nothing.
                        Lifecycle.Event.ON_STOP -> (objectRef.element as LifecycleStopOrDisposeEffectResult?)?.runStopOrDisposeEffect().also { objectRef.element = null }
                        else -> {}
                    }
                }
                // Adding an observer replays the events up to the owner's current state, so an
                // owner that is already started fires ON_START at once.
                lifecycleOwner2.lifecycle.addObserver(lifecycleStartObserver)
                // The observer is removed first and then any pending result is cleaned up, so
                // leaving composition while started still runs the stop-or-dispose action once.
                return arg.onDispose {
                    lifecycleOwner2.lifecycle.removeObserver(lifecycleStartObserver)
                    (objectRef.element as LifecycleStopOrDisposeEffectResult?)?.runStopOrDisposeEffect()
                }
            }

            2 -> {
                val lifecycleOwner3 = first as LifecycleOwner
                val lifecycleResumePauseEffectScope = second as LifecycleResumePauseEffectScope
                val function12 = third as Function1<*, *>
                arg as DisposableEffectScope
                val objectRef2 = Ref.ObjectRef<Any?>()
                // Same flow as branch 1, but with the resume/pause scope: the effect runs on resume
                // and its result on pause.
                val lifecycleStartObserver2 = LifecycleEventObserver { _, e ->
                    when (e) {
                        Lifecycle.Event.ON_RESUME -> objectRef2.element = (function12 as LifecycleResumePauseEffectScope.() -> Any?)(lifecycleResumePauseEffectScope)
                        // Clearing the slot after the pause action keeps dispose from running it a
                        // second time.
                        Lifecycle.Event.ON_PAUSE -> (objectRef2.element as LifecyclePauseOrDisposeEffectResult?)?.runPauseOrOnDisposeEffect().also { objectRef2.element = null }
                        else -> {}
                    }
                }
                lifecycleOwner3.lifecycle.addObserver(lifecycleStartObserver2)
                return arg.onDispose {
                    lifecycleOwner3.lifecycle.removeObserver(lifecycleStartObserver2)
                    (objectRef2.element as LifecyclePauseOrDisposeEffectResult?)?.runPauseOrOnDisposeEffect()
                }
            }

            // Coil's onStateOf and transformOf lambdas: the callback (or painter) for the state's kind.
            3 -> {
                // A state of any other kind, such as Empty, selects no callback, and a null slot
                // is skipped; either way the branch returns Unit.
                val callback = when (arg as AsyncImagePainter.State) {
                    is AsyncImagePainter.State.Loading -> first
                    is AsyncImagePainter.State.Success -> second
                    is AsyncImagePainter.State.Error -> third
                    else -> null
                }
                (callback as Function1<Any?, Any?>?)?.invoke(arg)
                return Unit
            }
            // Loading swaps in the painter from first. Error uses second when the throwable is
            // NullRequestDataException and third otherwise. A null painter, or any other state,
            // returns the state unchanged.
            4 -> return when (val state = arg as AsyncImagePainter.State) {
                is AsyncImagePainter.State.Loading -> (first as Painter?)?.let { state.copy(painter = it) } ?: state
                is AsyncImagePainter.State.Error -> (if (state.result.throwable is NullRequestDataException) second else third)
                    .let { painter -> (painter as Painter?)?.let { state.copy(painter = it) } ?: state }
                else -> state
            }
            5 -> {
                val velocityTracker = first as VelocityTracker
                val floatRef = second as Ref.FloatRef
                val chatBottomPanelCollapse = third as ChatBottomPanelCollapse
                arg as Offset
                // The tracker is reset and the accumulated distance zeroed so velocity and
                // distance from an earlier drag do not carry over; the start offset itself is not
                // used.
                velocityTracker.resetTracking()
                floatRef.element = 0.0f
                chatBottomPanelCollapse.isDragging = true
                return Unit
            }

            6 -> {
                val chatViewModel = first as ChatViewModel
                val mutableState = second as MutableState<TextFieldValue>
                val mutableState2 = third as MutableState<Boolean>
                val voiceTakeResult = arg as VoiceTakeResult
                // The cursor goes to the end of the transcribed text: for "hello" the selection is
                // TextRange(5), collapsed after the last character.
                mutableState.value = TextFieldValue(voiceTakeResult.text, TextRange(voiceTakeResult.text.length))
                // The voice draft is replaced with the take's file and duration before the flag in
                // third is set to true.
                chatViewModel.replaceVoiceDraft(ChatViewModel.VoiceDraft(voiceTakeResult.file, voiceTakeResult.duration))
                mutableState2.value = true
                return Unit
            }

            7 -> {
                val str = first as String
                val chatVoice = second as ChatVoice
                val mutableState3 = third as MutableState<Any?>
                arg as Long
                // The tick value is ignored; progress is recomputed on each call from the playback
                // keyed by str and the voice's duration.
                mutableState3.value = VoicePlayback.getProgress(str, chatVoice.duration)
                return Unit
            }

            8 -> {
                val focusManager = first as FocusManager
                val mutableState4 = second as MutableState<Boolean>
                val mutableIntState = third as MutableIntState
                val value = arg as Boolean
                focusManager.clearFocus()
                mutableState4.value = value
                // Focus is cleared first, the flag takes the new value, and the counter in third
                // grows by one on every call, whatever that value is.
                mutableIntState.intValue = mutableIntState.intValue + 1
                return Unit
            }

            9 -> {
                val mainActivity = first as MainActivity
                val source = second as String
                val state = third as MutableState<Boolean>
                val token = arg as String
                // The flag is lowered before the SMS code request starts.
                state.value = false
                // The source from second and the token argument are passed unchanged to the login
                // view model.
                mainActivity.loginViewModel.sendSmsCode(source, token)
                return Unit
            }

            10 -> {
                val density = first as Density
                // Because the secondary constructor swaps the slots, third holds the offset and
                // second holds the alpha here.
                val offsetState = third as State<Number>
                val alphaState = second as State<Number>
                val graphicsLayerScope = arg as GraphicsLayerScope
                LocalNavigationRibbonEdges
                // The offset value is multiplied by the screen density to give pixels: an offset
                // of 12 at density 2.75 yields a translationX of 33 px.
                graphicsLayerScope.translationX = density.density * offsetState.value.toFloat()
                // The alpha value is applied as read, with no clamping.
                graphicsLayerScope.alpha = alphaState.value.toFloat()
                return Unit
            }

            11 -> {
                val lifecycleOwner4 = first as LifecycleOwner
                val localData = second as LocalData
                val state2 = third as State<*>
                arg as DisposableEffectScope
                // Each resume recomputes the next theme change from local data and the current
                // location state; all other events are ignored.
                val activityEventObserver2 = LifecycleEventObserver { _, e ->
                    if (e == Lifecycle.Event.ON_RESUME) nextThemeChangeTime(localData, state2 as State<AppLocationState>)
                }
                lifecycleOwner4.lifecycle.addObserver(activityEventObserver2)
                // Removing the observer on dispose ends the theme checks when the effect leaves
                // composition.
                return arg.onDispose { lifecycleOwner4.lifecycle.removeObserver(activityEventObserver2) }
            }

            12 -> {
                val lifecycle = first as Lifecycle
                val mutableState = second as MutableState<*>
                val mutableState2 = third as MutableState<*>
                arg as DisposableEffectScope
                // Resume raises the flag in second; pause lowers it and pauses the player held in
                // third, if any. The player is read at pause time, so one set after registration
                // is still paused.
                val viewStateObserver = LifecycleEventObserver { _, e ->
                    when (e) {
                        Lifecycle.Event.ON_RESUME -> (mutableState as MutableState<Boolean>).value = true
                        Lifecycle.Event.ON_PAUSE -> {
                            (mutableState as MutableState<Boolean>).value = false
                            (mutableState2.value as Player?)?.pause()
                        }
                        else -> {}
                    }
                }
                lifecycle.addObserver(viewStateObserver)
                // The observer is removed from the lifecycle captured in first, the same one it
                // was added to.
                return arg.onDispose { lifecycle.removeObserver(viewStateObserver) }
            }

            else -> {
                // value is tested only for null: any non-null number, even 0f, selects the
                // description from second, and null selects the fallback from third.
                val value = first as Float?
                val description = second as String
                val fallbackDescription = third as String
                val semanticsPropertyReceiver = arg as SemanticsPropertyReceiver
                semanticsPropertyReceiver.contentDescription = if (value == null) fallbackDescription else description
                return Unit
            }
        }
    }
}
