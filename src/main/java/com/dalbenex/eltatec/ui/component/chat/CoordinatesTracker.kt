package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.jvm.functions.Function1

class CoordinatesTracker(
    private val firstState: MutableState<LayoutCoordinates?>,
    private val secondState: MutableState<LayoutCoordinates?>,
    private val thirdState: MutableState<Offset>,
    private val mode: Int
) : Function1<LayoutCoordinates, Unit> {
    override fun invoke(
        p1: LayoutCoordinates
    ) {
        // Both modes store p1 in firstState. Mode 0 passes firstState first to
        // updateRelativeOffset, and other modes pass it second.
        when (mode) {
            0 -> {
                // The state is written before the helper runs, so the helper reads the new
                // coordinates.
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
