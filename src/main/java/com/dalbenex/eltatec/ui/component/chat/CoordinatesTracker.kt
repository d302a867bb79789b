/*
 * Records a layout's coordinates when it is reported and recomputes the offset between two tracked
 * layouts. firstState always receives the new coordinates, and the mode decides which of the two
 * states is the reference space. Mode 0 measures secondState's origin in firstState's space. Any
 * other mode measures firstState's origin in secondState's space. The offset is only recomputed
 * when this callback fires.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

class CoordinatesTracker(
    private val firstState: MutableState<LayoutCoordinates?>,
    private val secondState: MutableState<LayoutCoordinates?>,
    private val thirdState: MutableState<Offset?>,
    private val mode: Int
) : Function1<LayoutCoordinates, Unit> {
    override fun invoke(
        p1: LayoutCoordinates
    ) {
        when (mode) {
            0 -> {
                firstState.value = p1
                updateRelativeOffset(
                    firstState,
                    secondState,
                    thirdState
                )
            }
            else -> {
                firstState.value = p1
                updateRelativeOffset(
                    secondState,
                    firstState,
                    thirdState
                )
            }
        }
    }
}

/**
 * Stores where the second layout's origin lies in the first one's space, or null while either is
 * missing or detached.
 */
private fun updateRelativeOffset(
    from: MutableState<LayoutCoordinates?>,
    to: MutableState<LayoutCoordinates?>,
    offset: MutableState<Offset?>
) {
    val source = from.value
    val target = to.value
    offset.value = if (source != null && source.isAttached && target != null && target.isAttached) {
        // Example: if the target's origin sits 10 px right of and 4 px below the source's origin,
        // the result is Offset(10, 4).
        source.localPositionOf(target, Offset.Zero)
    } else {
        null
    }
}
