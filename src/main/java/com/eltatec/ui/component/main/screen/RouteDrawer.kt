/*
 * Draws either a pair of route curves or a soft round glow, depending on the mode each constructor
 * fixes. The class is itself a DrawScope function, so an instance can be handed to any API that
 * takes such a lambda. All of its state is set at construction, so every call draws the same
 * thing. Curve mode passes amount to TrackPathFactory once for each side, while glow mode stacks
 * four blurred circles on the native canvas.
 */
package com.eltatec.ui.component.main.screen

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.sqrt

/**
 * Draw callback with two modes: 0 draws a dashed and a solid curve,
 * any other mode draws a layered blurred glow filling the drawing area.
 */
internal class RouteDrawer private constructor(
    private val mode: Int,
    private val amount: Float,
    private val color: Color,
) : (DrawScope) -> Unit {

    /** Glow mode; [radius] scales the blur of each layer. */
    constructor(radius: Dp, color: Color) : this(1, radius.value, color)

    /** Curve mode; [position] is passed on to the curve path builder. */
    constructor(color: Color, position: Float) : this(0, position, color)

    override fun invoke(scope: DrawScope) {
        when (mode) {
            // Both paths share the track width, vertical inset and centre line. They differ only
            // in the edge passed in and the sign of the last argument: 1f with the right edge, -1f
            // with the left.
            0 -> with(scope) {
                val trackWidth = 40.dp.toPx()
                val verticalInset = 26.dp.toPx()
                val horizontalInset = 10.dp.toPx()
                val centerY = size.height / 2f
                val glowInset = 2.dp.toPx()

                // The clip covers the full height but only the span between the side insets,
                // widened by 2dp on each side so the 3dp strokes (1.5dp half-width) and their
                // round caps are not cut at the edges.
                clipRect(
                    left = horizontalInset - glowInset,
                    top = 0f,
                    right = size.width - horizontalInset + glowInset,
                    bottom = size.height,
                ) {
                    // A near-zero dash with round caps and a 9dp gap renders as a row of 3dp dots,
                    // drawn fainter than the solid curve below.
                    drawPath(
                        TrackPathFactory.buildFillPath(
                            amount,
                            trackWidth,
                            centerY,
                            verticalInset,
                            size.width - horizontalInset,
                            1f,
                        ),
                        color.copy(alpha = 0.35f),
                        style = Stroke(
                            width = 3.dp.toPx(),
                            cap = StrokeCap.Round,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(0.01f, 9.dp.toPx())),
                        ),
                    )
                    drawPath(
                        TrackPathFactory.buildFillPath(
                            amount,
                            trackWidth,
                            centerY,
                            verticalInset,
                            horizontalInset,
                            -1f,
                        ),
                        color.copy(alpha = 0.65f),
                        style = Stroke(
                            width = 3.dp.toPx(),
                            cap = StrokeCap.Round,
                        ),
                    )
                }
            }

            else -> with(scope) {
                val alphaScale = sqrt(0.7f)
                val layers = listOf(
                    1.2f to 0.25f,
                    4.0f to 0.50f,
                    8.0f to 1.00f,
                    16.0f to 2.00f,
                )

                // DrawScope has no blur mask, so each layer is painted with an
                // android.graphics.Paint on the native canvas.
                drawIntoCanvas { canvas ->
                    val nativeCanvas = canvas.nativeCanvas
                    // Layers grow wider and fainter. With amount 10dp at density 2, the radii are
                    // 3.5, 7, 14 and 28 px, and for an opaque color the alphas are about 0.70,
                    // 0.21, 0.10 and 0.05, since sqrt(0.7) is about 0.837.
                    layers.forEach { (alphaFactor, radiusFactor) ->
                        val radius = (amount.dp.toPx() * 0.7f) * radiusFactor
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = this@RouteDrawer.color
                                .copy(alpha = (this@RouteDrawer.color.alpha * alphaScale / alphaFactor).coerceIn(0f, 1f))
                                .toArgb()
                            // BlurMaskFilter rejects a radius of zero or less, so the 0.5 floor
                            // keeps an amount of 0 from throwing.
                            maskFilter = BlurMaskFilter(radius.coerceAtLeast(0.5f), BlurMaskFilter.Blur.NORMAL)
                        }
                        nativeCanvas.drawCircle(
                            size.width / 2f,
                            size.height / 2f,
                            size.minDimension / 2f,
                            paint
                        )
                    }
                }
            }
        }
    }
}
