/*
 * Draws a tilted ribbon band in two passes. First a blurred shadow goes onto the native canvas
 * with an Android Paint, then the same rounded-rect path is filled through Compose with the ribbon
 * color shifted by the angle. The band's height is the inner height scaled by the absolute cosine
 * of the angle, plus an 8dp-times-sine skew, centred vertically. With a null shadowColor nothing
 * is drawn, not even the shadow.
 */
package com.dalbenex.eltatec.ui.component.main.layout

import android.graphics.BlurMaskFilter
import android.graphics.Paint

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.ui.component.theme.FcShadowToken

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * 按倾斜角绘制缎带：先画模糊阴影，再用随角度调亮或调暗的颜色填充圆角矩形。
 */
class RibbonShadowDrawer(
    private val shadowColor: Color?,
    private val angle: Float,
    private val radius: Dp,
    private val shadowToken: FcShadowToken,
) : (DrawScope) -> Unit {
    @Suppress("LongMethod")
    override fun invoke(drawScope: DrawScope) {
        val color = shadowColor ?: return
        with(drawScope) {
            val radians = Math.toRadians(angle.toDouble())
            // A half-dp inset on every side keeps the path inside the drawing bounds; the corner
            // radius is reduced by the same inset.
            val inset = 0.5.dp.toPx()
            val cosAbs = abs(cos(radians)).toFloat()
            // 倾斜后在竖直方向上的投影高度
            val projectedHeight = (size.height - inset * 2).coerceAtLeast(0f) * cosAbs
            val skew = 8.dp.toPx() * sin(radians).toFloat()
            // Example: at 0° the skew is 0, so top equals the inset and bandHeight is height minus
            // two insets. At 90° projectedHeight is 0 and the band becomes an 8dp strip whose top
            // is at height/2. A negative angle gives a negative skew, which moves top up by its
            // size.
            val top = min(0f, skew) + (size.height - projectedHeight) / 2
            val bandHeight = abs(skew) + projectedHeight
            val cornerRadius = (radius.toPx() - inset).coerceAtLeast(0f)

            val path = Path()
            // The vertical corner radius is capped at half the band height, so the top and bottom
            // corners cannot overlap on a thin band.
            path.addRoundRect(
                RoundRect(
                    Rect(inset, top, size.width - inset, top + bandHeight),
                    CornerRadius(cornerRadius, min(cornerRadius, bandHeight / 2))
                )
            )

            // An android.graphics.Paint is needed because BlurMaskFilter is a platform mask
            // filter, applied here through the native canvas.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = shadowToken.color.toArgb()
                maskFilter = BlurMaskFilter(shadowToken.blurRadius.toPx(), BlurMaskFilter.Blur.NORMAL)
            }
            val canvas = drawContext.canvas.nativeCanvas
            // Save and restore confine the shadow's Y offset, so the fill below is drawn at the
            // untranslated position.
            canvas.save()
            canvas.translate(0f, shadowToken.offsetY.toPx())
            canvas.drawPath(path.asAndroidPath(), paint)
            canvas.restore()

            // 正角度调暗、负角度调亮，幅度随倾斜减小
            val shift = (if (angle >= 0f) -1f else 1f) * 0.2f * cosAbs
            // Example: at 0° the shift is -0.2 on each channel; at -60° the cosine is 0.5, so the
            // shift is +0.1. Channels are clamped to 0..1 and alpha is kept.
            drawPath(
                path,
                Color(
                    (color.red + shift).coerceIn(0f, 1f),
                    (color.green + shift).coerceIn(0f, 1f),
                    (color.blue + shift).coerceIn(0f, 1f),
                    color.alpha
                )
            )
        }
    }
}
