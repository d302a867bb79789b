/*
 * Handles two backdrop-source callbacks on the shared state, chosen by `mode`. Mode 0 marks the
 * backdrop as not ready both when the effect starts and when it is disposed. The other mode stores
 * the node's root position and pixel size each time its layout is placed.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

/** Backdrop source callbacks: resets readiness in a dispose effect, or records the layout position and size. */
internal class ProgressiveBackdropLambda2(
    private val state: ProgressiveBackdropState,
    private val mode: Int,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?): Any? =
        when (mode) {
            // `ready` is cleared immediately and again on disposal, so a layer recorded earlier is
            // not treated as ready after the effect restarts.
            0 -> {
                val scope = input as DisposableEffectScope
                val state = state
                state.ready = false
                scope.onDispose { state.ready = false }
            }
            else -> {
                val coordinates = input as LayoutCoordinates
                val state = state
                state.origin = coordinates.positionInRoot()
                state.size = coordinates.size
                Unit
            }
        }
}
