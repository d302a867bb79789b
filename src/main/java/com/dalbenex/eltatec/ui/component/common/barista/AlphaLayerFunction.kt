/*
 * Sets a graphics layer's alpha from a state holding any Number, read again on each call; kind 0
 * does only that, and every other kind also switches the layer to offscreen compositing.
 */
package com.dalbenex.eltatec.ui.component.common.barista

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope

class AlphaLayerFunction(
    val kind: Int,
    val alphaState: State<*>,
) : (Any) -> Any {
    override fun invoke(target: Any): Any {
        val scope = target as GraphicsLayerScope
        return when (kind) {
            0 -> Unit.also { scope.alpha = (alphaState.value as Number).toFloat() }
            else -> Unit.also {
                scope.alpha = (alphaState.value as Number).toFloat()
                // Offscreen renders the content into its own buffer first, so the alpha is applied
                // to the finished layer as a whole.
                scope.compositingStrategy = CompositingStrategy.Offscreen
            }
        }
    }
}
