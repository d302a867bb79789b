package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

// Writes a callback value into a state: 0 = focus flag from FocusState, 1 = text, else a Boolean.
internal class StateSetter(private val state: MutableState<Any?>, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // A value whose type does not match kind, including null, makes the cast throw.
        when (kind) {
            0 -> state.value = (value as FocusState).hasFocus
            1 -> state.value = value as String
            else -> state.value = value as Boolean
        }
    }
}
