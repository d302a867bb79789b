/*
 * Adds each drag delta, divided by scale, to an offset state and consumes the change; at scale 2 a
 * 10 px drag moves the offset by 5.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

class DragOffsetAccumulator(private val scale: Float, private val offsetState: MutableState<Offset>) : Function2<PointerInputChange, Offset, Unit> {
  override fun invoke(change: PointerInputChange, offset: Offset) {
    change.consume()
    offsetState.value = offsetState.value.plus(offset.div(scale))
  }
}
