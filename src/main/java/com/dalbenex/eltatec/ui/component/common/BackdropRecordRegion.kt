/*
 * Records the backdrop source into the downscaled effect layer: a fillColor background, then the
 * state's layer scaled by scale, shifted by padding plus offset and clipped to width by height.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.drawLayer

internal class BackdropRecordRegion(
    private val fillColor: Color,
    private val scale: Float,
    private val padding: Float,
    private val offset: Offset,
    private val width: Float,
    private val height: Float,
    private val state: ProgressiveBackdropState
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // Fills first so the padding band and any uncovered area hold fillColor rather than
        // transparency.
        scope.drawRect(fillColor)
        scope.withTransform(
            transformBlock = {
                scale(scale, scale, Offset.Zero)
                translate(padding + offset.x, padding + offset.y)
            },
        ) {
            // The clip is in transformed space, so it bounds the drawn layer to width by height
            // from its own origin.
            clipRect(
                right = width,
                bottom = height,
                clipOp = ClipOp.Intersect,
            ) {
                drawLayer(state.layer)
            }
        }
    }
}
