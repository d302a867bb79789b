/*
 * Supplies the system drag shadow for a post. The shadow canvas is sized to the preview enlarged
 * by 4% plus one card, and the touch point is placed inside it. When drawn, the preview layer is
 * clipped to a squircle. The constructor derives every size and position once from the layer, the
 * density and the packed touch offset. onProvideShadowMetrics reports these values, and
 * onDrawShadow reads the mutable shrinkProgress on every draw to blend between the enlarged
 * preview and a card-sized shape centred on the touch point.
 */
package com.eltatec.ui.component.main.screen

import android.graphics.Canvas
import android.graphics.Point
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.dalbenex.eltatec.ui.component.theme.addSquircle
import com.dalbenex.eltatec.ui.component.theme.cardCornerRadius
import kotlin.math.roundToInt

// ── DRAG SHADOW ─────────────────────────────────────────────────────────────
// Draws the preview layer clipped to a rounded card. As shrinkProgress goes from
// 0 to 1 the card moves from the enlarged preview to the card size around the
// touch point.
internal class SquarePostDragShadowBuilder(
    private val density: Density,
    private val dragPreviewLayer: GraphicsLayer,
    // Touch position inside the preview layer, packed like an Offset
    // (x bits in the high 32 bits, y bits in the low 32 bits).
    packedTouch: Long
) : View.DragShadowBuilder() {
    /**
     * Floored at 1 px for the metric calculations; onDrawShadow separately skips drawing when the
     * layer has no area.
     */
    private val previewWidth = dragPreviewLayer.size.width.toFloat().coerceAtLeast(1f)
    private val previewHeight = dragPreviewLayer.size.height.toFloat().coerceAtLeast(1f)
    private val cardWidth = density.run { MapCardWidth.toPx() }
    private val cardHeight = density.run { MapCardHeight.toPx() }
    private val cornerRadius = density.run { cardCornerRadius.toPx() }
    // The preview is shown enlarged by 4%.
    private val scaledWidth = previewWidth * 1.04f
    private val scaledHeight = previewHeight * 1.04f
    private val scaledRadius = cornerRadius * 1.04f
    private val halfWidth = cardWidth / 2f
    private val halfHeight = cardHeight / 2f
    /**
     * Clamped to 0..1 in interpolate. At 0 the enlarged preview starts half a card in from the
     * top-left, and at 1 a card-sized squircle is drawn centred on the touch point.
     */
    var shrinkProgress: Float = 0f

    /**
     * Linear blend: with full 100, compact 60 and progress 0.25, the result is 100 + (60 - 100) *
     * 0.25 = 90. Values outside 0..1 act like the nearest end.
     */
    fun interpolate(full: Float, compact: Float): Float =
        full + (compact - full) * shrinkProgress.coerceIn(0f, 1f)

    // The shadow canvas holds the enlarged preview plus one card size.
    private val shadowWidthPx = (scaledWidth + cardWidth).roundToInt()
    private val shadowHeightPx = (scaledHeight + cardHeight).roundToInt()

    // Touch point mapped into the enlarged preview, offset by half a card.
    private val touchX = Float.fromBits((packedTouch shr 32).toInt())
        .coerceIn(0f, previewWidth) * 1.04f + halfWidth
    /**
     * With a touch at (50, 20) in a 200x100 preview and a 160x90 card, touchX = 50 * 1.04 + 80 =
     * 132 and touchY = 20 * 1.04 + 45 = 65.8.
     */
    private val touchY = Float.fromBits((packedTouch and 0xffff_ffffL).toInt())
        .coerceIn(0f, previewHeight) * 1.04f + halfHeight
    /**
     * Subtracting half a card gives the top-left of a card-sized rect whose centre is exactly the
     * touch point. The compact state ends there.
     */
    private val originX = touchX - halfWidth
    private val originY = touchY - halfHeight

    override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point) {
        outShadowSize.set(shadowWidthPx, shadowHeightPx)
        // Because the reported touch point equals the compact rect's centre, at full shrink the
        // card sits centred under the finger.
        outShadowTouchPoint.set(touchX.roundToInt(), touchY.roundToInt())
    }

    override fun onDrawShadow(canvas: Canvas) {
        val layerWidth = dragPreviewLayer.size.width
        val layerHeight = dragPreviewLayer.size.height
        // Returning for an empty layer also keeps the fit ratio below from dividing by zero.
        if (layerWidth <= 0 || layerHeight <= 0) return

        val drawScope = CanvasDrawScope()
        val layoutDirection = LayoutDirection.Ltr
        drawScope.draw(
            density = density,
            layoutDirection = layoutDirection,
            canvas = androidx.compose.ui.graphics.Canvas(canvas),
            size = Size(shadowWidthPx.toFloat(), shadowHeightPx.toFloat()),
            block = {
                val width = interpolate(scaledWidth, cardWidth)
                val height = interpolate(scaledHeight, cardHeight)
                val left = interpolate(halfWidth, originX)
                val top = interpolate(halfHeight, originY)
                val rect = Rect(left, top, left + width, top + height)
                val radius = interpolate(scaledRadius, cornerRadius)
                val clip = Path().also { path ->
                    path.addSquircle(rect, radius, radius, radius, radius)
                }
                // Scale the layer to cover the card, centred horizontally and
                // aligned to the card's top.
                val fit = maxOf(width / layerWidth, height / layerHeight)
                val offsetX = (width - layerWidth * fit) / 2f + rect.left
                val offsetY = rect.top

                val outerSize = drawContext.size
                drawContext.canvas.save()
                try {
                    // The clip is applied before the translate, so the squircle stays in
                    // shadow-canvas coordinates while the layer is shifted inside it.
                    drawContext.transform.clipPath(clip)
                    drawContext.transform.translate(left = offsetX, top = offsetY)
                    try {
                        val innerSize = drawContext.size
                        drawContext.canvas.save()
                        try {
                            // A 200x100 layer in a 160x90 card gives fit = max(0.8, 0.9) = 0.9,
                            // which is 180x90. offsetX shifts it left by 10, so the 20 px overflow
                            // is split over both sides and clipped.
                            drawContext.transform.scale(fit, fit, Offset.Zero)
                            drawLayer(dragPreviewLayer)
                        } finally {
                            // Each save is paired with a restore in a finally block, and the
                            // translate is undone explicitly at the end. This returns the draw
                            // scope's canvas and size to their earlier state even if drawLayer
                            // throws.
                            drawContext.canvas.restore()
                            drawContext.size = innerSize
                        }
                    } finally {
                        drawContext.transform.translate(left = -offsetX, top = -offsetY)
                    }
                } finally {
                    drawContext.canvas.restore()
                    drawContext.size = outerSize
                }
            }
        )
    }
}
