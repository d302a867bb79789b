/*
 * Packs three bottom-sheet callbacks into one zero-argument function object, picked by the
 * constructor used. Each constructor stores its typed arguments in the untyped primary, secondary
 * and state fields and fixes mode, and invoke casts them back according to mode: 2 selects a
 * prefix, 1 turns a finished drag into one of two edit callbacks, and 0 clears a text field and
 * launches a callback.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

class BottomSheetAction : () -> Unit {
    /**
     * Set once per constructor: 2 for String/Context, 1 for two lambdas, 0 for the CoroutineScope
     * one.
     */
    private val mode: Int
    private val primary: Any?
    private val secondary: Any?
    private val state: MutableState<Any?>

    constructor(primary: String, secondary: Context, state: MutableState<Any?>) {
        mode = 2
        this.primary = primary
        this.secondary = secondary
        this.state = state
    }

    constructor(secondary: () -> Unit, primary: () -> Unit, state: MutableState<Any?>) {
        mode = 1
        this.secondary = secondary
        this.primary = primary
        this.state = state
    }

    constructor(primary: CoroutineScope, state: MutableState<Any?>, secondary: () -> Unit) {
        mode = 0
        this.primary = primary
        this.state = state
        this.secondary = secondary
    }

    override fun invoke() {
        when (mode) {
            2 -> {
                val selectedPrefix = primary as String
                val appContext = secondary as Context
                val selectedStart = state
                val prefix = selectedPrefix
                // A repeated tap on the selected prefix stays silent: with state "A" and prefix
                // "A", nothing is written and no sound plays.
                if (selectedStart.value != prefix) {
                    selectedStart.value = prefix
                    SemanticInterfaceSounds.play(appContext, InterfaceSoundCue.Select)
                }
            }
            1 -> {
                val onEditTranscription = secondary as () -> Unit
                val onEditPhoto = primary as () -> Unit
                val dragOffset = state
                // state must hold a Number or the cast throws. Example: -150 clears the threshold
                // and, being negative, runs onEditTranscription; 150 runs onEditPhoto; 80 runs
                // neither.
                val offset = (dragOffset.value as Number).toFloat()
                // Only a swipe further than 100 in either direction triggers an action
                if (abs(offset) > 100f) {
                    if (offset < 0f) onEditTranscription() else onEditPhoto()
                }
                // Reset after every release, whether or not an action fired.
                dragOffset.value = 0f
            }
            else -> {
                val scope = primary as CoroutineScope
                val expectVoice = state
                val onReportClick = secondary as () -> Unit
                val report = expectVoice
                // The field is cleared right away, but the callback only runs once the launched
                // coroutine is dispatched.
                report.value = TextFieldValue("")
                scope.launch {
                    onReportClick()
                }
            }
        }
    }
}
