/*
 * A two-mode callback for the picker. Variant 0 is the body of a DisposableEffect that tracks the
 * system time zone. Any other variant is a focus-change handler that plays a sound cue. Both modes
 * use the one MutableState: it holds a ZoneId in the first mode and a Boolean focus flag in the
 * second. Each instance must therefore be built with state of the matching type.
 */
package com.eltatec.ui.component.main.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.core.content.ContextCompat
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import java.time.ZoneId

class PlanetPickerEffectLambda(
    val context: Context,
    val state: MutableState<Any?>,
    val variant: Int,
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        when (variant) {
            0 -> {
                val effectScope = arg as DisposableEffectScope
                // Keeps the picker in step with system time zone changes.
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(receiverContext: Context, intent: Intent) {
                        // The zone is read fresh from the system on each broadcast, not taken from
                        // the intent.
                        state.value = ZoneId.systemDefault()
                    }
                }
                // ACTION_TIMEZONE_CHANGED is a system broadcast, so it still reaches a receiver
                // registered as not exported.
                ContextCompat.registerReceiver(
                    context,
                    receiver,
                    IntentFilter(Intent.ACTION_TIMEZONE_CHANGED),
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
                // Each registration is paired with one unregister, which runs when the effect
                // leaves composition or restarts.
                return effectScope.onDispose { context.unregisterReceiver(receiver) }
            }
            else -> {
                val focusState = arg as FocusState
                // Play the focus cue only when focus is newly gained.
                if (focusState.isFocused && !(state.value as Boolean)) {
                    SemanticInterfaceSounds.play(context, InterfaceSoundCue.Focus)
                }
                // The flag is stored after the check, so the next event is compared against this
                // one.
                state.value = focusState.isFocused
                return Unit
            }
        }
    }
}
