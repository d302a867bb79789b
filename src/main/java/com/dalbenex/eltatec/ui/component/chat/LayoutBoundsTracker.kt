/*
 * Serves two layout callbacks over the same pair of states, chosen by mode. Mode 0 is a hit test:
 * it reads LayoutCoordinates from both states and returns a Boolean. Any other mode stores the
 * given coordinates and their size, then returns Unit. Mode 0 needs sizeState to hold
 * LayoutCoordinates, so it cannot read states written by the other mode.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

class LayoutBoundsTracker(
    private val coordinatesState: MutableState<*>,
    private val sizeState: MutableState<*>,
    private val mode: Int
) : Function1<Any?, Any?> {
    override fun invoke(
        p1: Any?
    ): Any {
        return when (mode) {
            0 -> {
                // Whether the offset lies inside the second layout's bounds,
                // expressed in the first layout's local space
                val offset = p1 as Offset
                // If either layout is null or detached the result is false, and localBoundingBoxOf
                // is not called.
                val container = coordinatesState.value as LayoutCoordinates?
                val target = sizeState.value as LayoutCoordinates?
                container != null && target != null &&
                    container.isAttached && target.isAttached &&
                    container.localBoundingBoxOf(target).contains(offset)
            }
            else -> {
                val coordinates = p1 as LayoutCoordinates
                (coordinatesState as MutableState<Any?>).value = coordinates
                (sizeState as MutableState<Any?>).value = coordinates.size
                // Unit is returned only to satisfy the Any result type.
                Unit
            }
        }
    }
}
