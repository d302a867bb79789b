/*
 * Acts as a one-argument callback: it casts its parameter to the type the mode expects and stores
 * a value from it in target. Modes 0, 4 and 6 to 9, and any unlisted mode, store the position in
 * root; the rest store raw coordinates, a focus flag, a Coil image state or a root bounding box.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.positionInRoot
import coil.compose.AsyncImagePainter

/** Writes a layout, focus or image-load result into [target]; [mode] picks which. */
class StateSetterAction(private val target: MutableState<Any?>, private val mode: Int) : (Any?) -> Unit {
    /**
     * Each branch uses a hard cast, so a parameter of the wrong type throws ClassCastException.
     */
    override fun invoke(parameter: Any?) {
        when (mode) {
            0 -> target.value = (parameter as LayoutCoordinates).positionInRoot()
            1 -> target.value = (parameter as FocusState).hasFocus
            2 -> target.value = (parameter as AsyncImagePainter.State)
            3 -> target.value = (parameter as LayoutCoordinates)
            4 -> target.value = (parameter as LayoutCoordinates).positionInRoot()
            // Unclipped, so parts hidden by a clipping ancestor still count.
            5 -> target.value = (parameter as LayoutCoordinates).let { coordinates ->
                coordinates
                    .findRootCoordinates()
                    .localBoundingBoxOf(coordinates, clipBounds = false)
            }
            6 -> target.value = (parameter as LayoutCoordinates).positionInRoot()
            7 -> target.value = (parameter as LayoutCoordinates).positionInRoot()
            8 -> target.value = (parameter as LayoutCoordinates).positionInRoot()
            9 -> target.value = (parameter as LayoutCoordinates).positionInRoot()
            else -> target.value = (parameter as LayoutCoordinates).positionInRoot()
        }
    }
}
