/*
 * Slides a graphics layer vertically by a progress-driven amount, and sets the translation back to
 * zero whenever the layer is hidden or dismissing.
 */
package com.dalbenex.eltatec.ui.component.main.layout

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * 可见且未在收起时，按进度把图层沿 Y 轴上移（offsetDistance 倍高度，进度为 1 时归位）。
 */
class RibbonTranslationYLambda(
    private val visible: Boolean,
    private val dismissing: Boolean,
    private val offsetDistance: Float,
    private val progress: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.translationY = if (visible && !dismissing) {
            // Example: a 100px-high layer with offsetDistance 0.5 at progress 0.4 gives 100 × 0.6
            // × -0.5 = -30px, and it reaches 0 at progress 1.
            layer.size.height * ((1f - progress.value) * -offsetDistance)
        } else {
            0f
        }
    }
}
