/*
 * Adds each drag delta to a float state and consumes every pointer change, so it counts as
 * handled.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

class DragDeltaHandler(
    private val state: MutableState<Float>,
) : Function2<PointerInputChange, Float, Unit> {

    override fun invoke(p1: PointerInputChange, p2: Float) {
        p1.consume()
        state.value = state.value + p2
    }
}
