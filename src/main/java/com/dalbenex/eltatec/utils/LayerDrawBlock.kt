/*
 * Draws the composable's content into an offscreen layer bounded by shadowBounds, then composites
 * that layer with shadowPaint. Both kind branches run the same three steps.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

class LayerDrawBlock(
                              val shadowBounds: Rect,
                              val shadowPaint: Paint,
                              val kind: Int) : (ContentDrawScope) -> Unit {
    override fun invoke(contentDrawScope: ContentDrawScope) {
        when (kind) {
            0 -> {
                // saveLayer and restore must stay paired, because restore is what merges the layer
                // back through the paint; an unmatched save would leave the canvas state shifted
                // for later drawing.
                contentDrawScope.drawContext.canvas.saveLayer(shadowBounds, shadowPaint)
                contentDrawScope.drawContent()
                contentDrawScope.drawContext.canvas.restore()
            }
            else -> {
                contentDrawScope.drawContext.canvas.saveLayer(shadowBounds, shadowPaint)
                contentDrawScope.drawContent()
                contentDrawScope.drawContext.canvas.restore()
            }
        }
    }
}
