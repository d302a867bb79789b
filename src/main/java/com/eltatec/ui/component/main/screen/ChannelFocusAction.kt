/*
 * Wraps two commit callbacks for a channel text field behind one function type that takes Any?:
 * one is fed a KeyboardActionScope, the other a FocusState. Each secondary constructor picks the
 * case by setting caseId and packing its arguments into the shared focusState and target slots, so
 * what those slots hold depends on the case. Both paths pass scale, viewModel, channel and the
 * text state to commitInterestScore.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.ui.component.main.MainViewModel

/**
 * With caseId 0, focusState holds the text state and target holds the FocusManager; with caseId 1,
 * focusState holds the Boolean focus flag and target holds the text state. Any caseId other than 0
 * takes the focus branch.
 */
class ChannelFocusAction private constructor(
    private val caseId: Int,
    private val focusState: MutableState<*>,
    private val scale: Double,
    private val viewModel: MainViewModel,
    private val channel: Channel,
    private val target: Any
) : (Any?) -> Unit {
    // Commits when the field loses focus.
    constructor(
        focusState: MutableState<Boolean>,
        scale: Double,
        viewModel: MainViewModel,
        channel: Channel,
        valueState: MutableState<String>
    ) : this(1, focusState, scale, viewModel, channel, valueState)

    // Commits on the keyboard action and clears focus.
    constructor(
        focusManager: FocusManager,
        scale: Double,
        viewModel: MainViewModel,
        channel: Channel,
        valueState: MutableState<String>
    ) : this(0, valueState, scale, viewModel, channel, focusManager)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?) {
        when (caseId) {
            0 -> {
                val manager = target as FocusManager
                // The casts throw ClassCastException if the callback gets the other case's input
                // type.
                val scope = input as KeyboardActionScope
                val lineHeight = dottedLineHeight
                commitInterestScore(
                    scale,
                    viewModel,
                    channel,
                    focusState as MutableState<String>
                )
                // Focus is cleared only after commitInterestScore returns, so the commit runs
                // while the field still has focus.
                manager.clearFocus()
            }
            else -> {
                val state = target as MutableState<String>
                val focused = focusState as MutableState<Boolean>
                val focus = input as FocusState
                val lineHeight = dottedLineHeight
                // Commits only when the stored flag goes from true to false. Stored true and event
                // unfocused commits; stored false and event unfocused does nothing.
                if (focused.value && !focus.isFocused) {
                    commitInterestScore(
                        scale,
                        viewModel,
                        channel,
                        state
                    )
                }
                // The flag is stored after the check so the next event is compared with this one.
                // Writing it first would hide every transition.
                focused.value = focus.isFocused
            }
        }
    }
}
