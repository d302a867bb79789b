/*
 * Applies a progress-driven fade, and optionally a scale-up, to a graphics layer. Kind 0 fades in
 * and any other kind fades out, and progress is read again on each invocation.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

class AlphaScaleLayer(val progress: State<Float>, val kind: Int, val isScaleInTransition: Boolean) : (GraphicsLayerScope) -> Unit {
    override fun invoke(obj: GraphicsLayerScope) {
        val graphicsLayerScope = obj
        when (kind) {
            0 -> {
                val clamped = progress.value.coerceIn(0f, 1f)
                graphicsLayerScope.alpha = clamped
                // Scale runs from 0.875 at progress 0 to 1 at progress 1; progress 0.5 gives
                // 0.9375.
                val scale = if (isScaleInTransition) 0.875f + 0.125f * clamped else 1f
                graphicsLayerScope.scaleX = scale
                graphicsLayerScope.scaleY = scale
            }
            else ->
                graphicsLayerScope.alpha = if (isScaleInTransition) 1f else (1f - progress.value).coerceIn(0f, 1f)
        }
    }
}
