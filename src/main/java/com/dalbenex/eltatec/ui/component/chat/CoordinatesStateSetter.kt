/*
 * Writes each value it receives into a state. Mode 0 assigns it directly. Any other mode casts
 * both the state and the value to Boolean and hands them to setBooleanState, so a non-Boolean T
 * throws ClassCastException there.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.main.screen.playback.setBooleanState

class CoordinatesStateSetter<T>(
    private val state: MutableState<T>,
    private val mode: Int
) : Function1<T, Unit> {
    override fun invoke(
        p1: T
    ) {
        when (mode) {
            0 -> {
                state.value = p1
            }
            else -> {
                setBooleanState(state as MutableState<Boolean>, p1 as Boolean)
            }
        }
    }
}
