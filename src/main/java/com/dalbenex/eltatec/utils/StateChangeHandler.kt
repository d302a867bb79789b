/*
 * Shared callback whose kind picks the event: 0 handles a successful image load, 1 a focus change,
 * and any other kind writes semantics. Every kind reads or writes the same two states.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

import coil.compose.AsyncImagePainter

class StateChangeHandler(
    val isLoadedState: MutableState<Boolean>,
    val zoomCenterState: MutableState<Any?>,
    val kind: Int
) : (Any) -> Unit {
    override fun invoke(value: Any) {
        when (kind) {
            0 -> {
                // The cast throws ClassCastException for any other painter state. On success the
                // image counts as loaded and any zoom centre is cleared.
                value as AsyncImagePainter.State.Success
                isLoadedState.value = true
                zoomCenterState.value = null
            }
            1 -> {
                val focusState = value as FocusState
                if (isLoadedState.value != focusState.hasFocus) {
                    isLoadedState.value = focusState.hasFocus
                    if (isLoadedState.value) zoomCenterState.value = false
                }
            }
            else -> {
                val semanticsPropertyReceiver = value as SemanticsPropertyReceiver
                if (isLoadedState.value)
                    semanticsPropertyReceiver[PhotoLoupeCenter] = zoomCenterState.value as Offset
            }
        }
    }
}
