/*
 * Applies the alpha held in alphaState to a graphics layer each time the layer block runs. Mode 0
 * sets only the alpha, and any other mode also switches compositing to ModulateAlpha.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope

class AlphaGraphicsLayer(
    private val mode: Int,
    private val alphaState: State<Float>
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(
        p1: GraphicsLayerScope
    ) {
        when (mode) {
            0 -> {
                p1.alpha = alphaState.value
            }
            else -> {
                p1.alpha = alphaState.value
                // ModulateAlpha applies the alpha to each draw call instead of rendering the layer
                // offscreen first.
                p1.compositingStrategy = CompositingStrategy.ModulateAlpha
            }
        }
    }
}
