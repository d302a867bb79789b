/*
 * Draws a ring of items around the canvas centre, each item a text layout or, when it has none,
 * the tinted icon. Items take consecutive arcs, with lengths from lineSizes, on a circle of radius
 * labelHalfDiagonal. In normal mode the whole ring turns with elapsed time, and in wrapping mode
 * each arc start moves round one period instead. Items fade near the end of the circle and are
 * rotated by their angle about their own centre.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

class SpinnerDrawBlock(
                                val labelHalfDiagonal: Float,
                                val progress: MutableDoubleState,
                                val durationMillis: Int,
                                val clockwise: Boolean,
                                val extraSpace: Float,
                                val lineSizes: List<Float>,
                                val contentVisible: MutableState<Boolean>,
                                val layouts: List<TextLayoutResult>,
                                val lapSeconds: Float,
                                val color: Color,
                                val iconPainter: VectorPainter?) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // A non-positive radius returns early, which also keeps the later divisions by kr away
        // from zero.
        if (labelHalfDiagonal <= 0f) return
        val elapsed = progress.doubleValue
        // Cycles shorter than 10 ms count as 10. Elapsed 0.5 with durationMillis 2000 gives a
        // quarter turn, π/2 rad.
        val cycleMillis = if (durationMillis < 10) 10 else durationMillis
        // current rotation angle in radians
        val rotation = elapsed / (cycleMillis / 1000.0) * 2 * PI
        val wrapping = clockwise && !contentVisible.value
        // With extraSpace positive, item i uses layout i-1, so the first item has no layout and
        // falls back to the icon.
        val extraColumns = if (extraSpace > 0f) 1 else 0
        var alongStart = 0.0
        for ((layerIndex, layerSize) in lineSizes.withIndex()) {
            val labelLayout = layouts.getOrNull(layerIndex - extraColumns)
            // position of this item along the circle, wrapped into one period while wrapping
            val start = if (wrapping) {
                // The period is the arc of π/3 rad at radius kr plus lapSeconds; a non-finite or
                // non-positive period places the item at 0.
                val kr = labelHalfDiagonal.toDouble()
                val period = kr * PI / 3 + lapSeconds
                if (!period.isInfinite() && !period.isNaN() && !(period <= 0.0)) {
                    var wrapped = ((PI / 3 - rotation) * kr + alongStart) % period
                    // Kotlin's % keeps the sign of the dividend, so a negative remainder is
                    // shifted into [0, period).
                    if (wrapped < 0.0) {
                        wrapped += period
                    }
                    wrapped
                } else {
                    0.0
                }
            } else {
                alongStart
            }
            val layerLength = layerSize.toDouble()
            alongStart += layerLength
            val kr = labelHalfDiagonal.toDouble()
            // Arc length over radius gives the angle, so an arc from 0 to 10 at kr 20 spans 0 to
            // 0.5 rad. Items starting at or past 6.1087 rad are skipped.
            val startAngle = start / kr
            val endAngle = (layerLength + start) / kr
            if (!(startAngle >= 6.108652381980153)) {
                // fade out towards the end of the circle
                val blend = if (endAngle >= 6.108652381980153) 0f else if (endAngle <= 5.061454830783555) 1f else
                    (1.0 - ((endAngle - 5.061454830783555) / 1.0471975511965976).coerceIn(0.0, 1.0)).pow(1.5).toFloat()
                // fade in at the start while wrapping
                val blendIn = if (wrapping) (startAngle / 1.0471975511965976).coerceIn(0.0, 1.0).pow(1.5).toFloat() else 1f
                // The fade-out factor is 1 while the end angle is at most 5.0615 and 0 from
                // 6.1087. Between those it is (1 - t)^1.5, where t is the fraction of the
                // 1.0472-wide gap, so t 0.5 gives about 0.354.
                val fade = blend * blendIn
                if (!(fade <= 0f)) {
                    val spacing = 2f
                    val midAngle = (start + layerSize / spacing) / kr
                    // Normal mode subtracts rotation, whereas wrapping mode has already moved
                    // start and adds half a turn instead.
                    val angle = midAngle + if (wrapping) PI else -rotation
                    val placedText = labelLayout ?: layouts.lastOrNull()
                    // The distance from the centre is 2 dp, plus half the label height (or half
                    // layerSize when there is no layout), plus labelHalfDiagonal.
                    val textHalfHeight = (placedText?.size?.height?.toFloat() ?: layerSize) / 2f + labelHalfDiagonal
                    val radius = with(drawScope) { spacing.dp.toPx() } + textHalfHeight
                    val headingCenter = drawScope.center
                    // Angle 0 points straight up and grows clockwise because y increases downward,
                    // so angle π/2 places the item to the right.
                    val spinnerCenter = Offset(
                        headingCenter.x + (sin(angle) * radius).toFloat(),
                        headingCenter.y - (cos(angle) * radius).toFloat()
                    )
                    val rotationDegrees = Math.toDegrees(angle).toFloat()
                    drawScope.withTransform({ rotate(rotationDegrees, spinnerCenter) }) {
                        val textColor = color.copy(alpha = color.alpha * fade)
                        if (labelLayout != null) {
                            drawText(
                                labelLayout,
                                color = textColor,
                                topLeft = spinnerCenter - Offset(labelLayout.size.width / 2f, labelLayout.size.height / 2f)
                            )
                        } else if (iconPainter != null) {
                            // The icon fills a layerSize square centred on the item point and is
                            // tinted with the faded colour.
                            val iconLeft = spinnerCenter.x - layerSize / 2f
                            val iconTop = spinnerCenter.y - layerSize / 2f
                            translate(iconLeft, iconTop) {
                                with(iconPainter) {
                                    draw(
                                        Size(layerSize, layerSize),
                                        colorFilter = ColorFilter.tint(textColor)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
