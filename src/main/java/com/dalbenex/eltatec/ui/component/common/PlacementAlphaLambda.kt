package com.dalbenex.eltatec.ui.component.common

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.abs

/**
 * Fades a pager page by its distance from the current page when enabled.
 */
internal class PlacementAlphaLambda(
    private val horizontal: Boolean,
    private val target: PagerState,
    private val offset: Int,
) : (GraphicsLayerScope) -> Unit {

    override fun invoke(layer: GraphicsLayerScope) {
        if (horizontal) {
            // Example: current page 3 with fraction 0.25 and offset 2 gives 1.25, so alpha 0;
            // offset 3 gives 0.25, so alpha 0.75.
            val pageOffset = (target.currentPage - offset) + target.currentPageOffsetFraction
            layer.alpha = (1f - abs(pageOffset)).coerceIn(0f, 1f)
        }
    }
}
