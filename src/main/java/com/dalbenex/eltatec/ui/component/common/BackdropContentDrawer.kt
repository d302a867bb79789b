/*
 * Draws a node's backdrop each frame from values BackdropCacheDrawer prepared. With effects active
 * it records the mask layer from the state's layer through BackdropRecordRegion. It then records
 * the content layer, which draws that mask layer back through BackdropMaskOrTiltLambda, so the
 * first recording must come first.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.IntSize

internal class BackdropContentDrawer(
    private val quality: BackdropQuality,
    private val state: ProgressiveBackdropState,
    private val scrimBrush: Brush,
    private val maskLayer: GraphicsLayer,
    private val maskSize: IntSize,
    private val contentLayer: GraphicsLayer,
    private val contentSize: IntSize,
    private val offsetState: State<Offset>,
    private val tint: Color,
    private val scale: Float,
    private val padding: Float,
    private val topMask: Brush,
    private val bottomMask: Brush
) : (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        // Scrim quality, or a state not yet ready, paints only the brush held as scrimBrush.
        if (quality == BackdropQuality.Scrim || !state.ready) {
            scope.drawRect(scrimBrush)
        } else if (scope.size.width > 0f && scope.size.height > 0f) {
            // Read so that drawing follows the state's current frame.
            state.frame
            val offset = offsetState.value
            with(scope) {
                maskLayer.record(
                    maskSize,
                    BackdropRecordRegion(
                        tint,
                        scale,
                        padding,
                        offset,
                        state.layer.size.width.toFloat(),
                        state.layer.size.height.toFloat(),
                        state,
                    ),
                )
                // The mode 0 lambda draws the blurred mask layer back at full scale, then topMask
                // and the DstIn bottomMask.
                contentLayer.record(
                    contentSize,
                    BackdropMaskOrTiltLambda(padding, topMask, bottomMask, scale, maskLayer),
                )
            }
            scope.clipRect(right = scope.size.width, bottom = scope.size.height) {
                drawLayer(contentLayer)
            }
        }
        // Reached in every branch, zero size included, so the node's content always draws over the
        // backdrop.
        scope.drawContent()
    }
}
