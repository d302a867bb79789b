package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Shape

/**
 * One card's flight state.
 *
 * [frame] animates the card's rect; [travel] and [arm] are progress values starting at 0;
 * [opacity] starts fully opaque. [destination] names the role the flight lands in (`null` until
 * one is set). [landed] and [lifted] are flags that start out false.
 */
class InteractiveCardFlight(
    val contentCode: String,
    rect: Rect,
    internal val shape: Shape?,
) {
    /**
     * Starts at the rect passed in; Rect.VectorConverter is what lets Animatable drive a Rect
     * value.
     */
    internal val frame = Animatable(rect, Rect.VectorConverter)
    internal val travel = Animatable(0f)
    internal val arm = Animatable(0f)
    /**
     * Snapshot state, so composables reading the role recompose when it changes; only this module
     * can assign it.
     */
    var destination: TravelingCardRole? by mutableStateOf(null)
        internal set
    /**
     * Snapshot-backed, like lifted, so readers recompose when either flag flips.
     */
    internal var landed by mutableStateOf(false)
    internal var lifted by mutableStateOf(false)
    /** True until the flight has landed; the grabber and the lift shadow fade with it. */
    internal val flightAlive: State<Boolean> = derivedStateOf { !landed }
    internal val opacity = Animatable(1f)
}
