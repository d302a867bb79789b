/*
 * Draws one of two canvas pictures, depending on which public constructor built the block. The
 * VectorPainter constructor sets tag 0: an icon centred at a fixed share of the canvas, either
 * tinted or punched out of a filled circle. The ImageBitmap constructor sets tag 1: a dot or
 * tinted bitmap placed from progress on a small circular path. Both constructors feed the private
 * one the same way: graphicColor becomes progress, isLoadingState becomes clipToContent, and
 * legacyTextColor becomes tintColor.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 聊天界面 Canvas 的 DrawScope 回调。
 *
 * - tag 0：居中绘制矢量图标，可在圆形底色上挖空
 * - 其他：绘制沿轨道移动的圆点或着色图片
 */
class ChatDrawBlock private constructor(
    private val tag: Int,
    private val progress: Float,
    private val clipToContent: Boolean = false,
    private val tintColor: Color = Color.Unspecified,
    private val content: Any? = null,
) : Function1<DrawScope, Unit> {
    /**
     * A null loadingIcon makes the tag 1 branch draw a plain circle instead of an image.
     */
    constructor(
        graphicColor: Float,
        isLoadingState: Boolean,
        loadingIcon: ImageBitmap?,
        legacyTextColor: Color,
    ) : this(1, graphicColor, isLoadingState, legacyTextColor, loadingIcon)

    constructor(
        isLoadingState: Boolean,
        legacyTextColor: Color,
        graphicColor: Float,
        loadingIcon: VectorPainter,
    ) : this(0, graphicColor, isLoadingState, legacyTextColor, loadingIcon)

    override fun invoke(target: DrawScope) {
        when (tag) {
            0 -> {
                val p = content as VectorPainter
                val canvasSize = target.size
                // Progress is read here as the circle's diameter in dp, drawn at the canvas centre
                // before the icon.
                if (clipToContent) {
                    target.drawCircle(
                        color = tintColor,
                        radius = with(target) { progress.dp.toPx() } / 2,
                    )
                }
                // The icon box is a fixed fraction of the canvas; for example, a 90 × 90 canvas
                // gives a 40 × 40 icon offset by 25 on each axis.
                val iconSize = canvasSize * 0.44444445f
                val dx = (canvasSize.width - iconSize.width) / 2f
                val dy = (canvasSize.height - iconSize.height) / 2f
                target.drawContext.transform.translate(dx, dy)
                try {
                    if (clipToContent) {
                        // On restore, the layer is composited with DstOut, so wherever the icon is
                        // opaque it erases the circle beneath and leaves a hole. The layer bounds
                        // are in translated coordinates and cover only the icon box.
                        target.drawContext.canvas.saveLayer(Rect(Offset.Zero, iconSize), Paint().apply {
                            blendMode = BlendMode.DstOut // 留下底下的空洞
                        })
                        with(p) { target.draw(iconSize) } // 这里绘制的内容都会被当成"打孔模板"
                        target.drawContext.canvas.restore()
                    } else {
                        with(p) { target.draw(iconSize, colorFilter = ColorFilter.tint(tintColor)) }
                    }
                } finally {
                    // The finally block undoes the centring shift even if drawing throws.
                    target.drawContext.transform.translate(-dx, -dy)
                }
            }

            else -> {
                val p = content as ImageBitmap?
                val rawMinDimension = target.size.minDimension / 2f
                // Scale runs from 1 at progress 0 to 1.3 at progress 1.
                val scale = 0.3f * progress + 1f
                // Example: on a 100 × 100 canvas at progress 0.5, the base is 50 and the scale
                // 1.15. The drawn circle radius is 28.75, and the orbit radius is 11.5.
                val dotRadius = rawMinDimension * scale
                val orbitRadius = 0.2f * rawMinDimension * scale
                val angle = progress * 6.2831855f
                val density = target.density
                // The radius in dp times scale is used as an angle for a small extra offset.
                // clipToContent swaps cos and sin, and multiplying by density keeps that offset
                // within density pixels per axis.
                val orbitRatio = rawMinDimension / density * scale

                // clipToContent 决定偏移的 x/y 分别取 cos 还是 sin
                val marbleDeform = if (clipToContent) {
                    Offset(cos(orbitRatio), sin(orbitRatio))
                } else {
                    Offset(sin(orbitRatio), cos(orbitRatio))
                }
                // The dot circles the canvas centre at orbitRadius, with its angle proportional to
                // progress.
                val dotOffset = target.center + Offset(cos(angle) * orbitRadius, orbitRadius * sin(angle))
                val dot = dotOffset + marbleDeform * density
                if (p == null) {
                    target.drawCircle(
                        color = tintColor,
                        radius = dotRadius / 2f,
                        center = dot
                    )
                } else {
                    // The bitmap side grows with its own width and the canvas size. For example,
                    // width 80, density 2, base 80 px and scale 1 give 40 px, never below 1. The
                    // image is centred on the dot.
                    val targetSize = (p.width * scale * rawMinDimension / (density * 80f)).roundToInt() // 根据球球半径计算目标大小
                        .coerceAtLeast(1)
                    val half = targetSize / 2f
                    target.drawImage(
                        image = p,
                        dstOffset = IntOffset(
                            (dot.x - half).roundToInt(),
                            (dot.y - half).roundToInt()
                        ),
                        dstSize = IntSize(targetSize, targetSize),
                        colorFilter = ColorFilter.tint(tintColor)
                    )
                }
            }
        }
    }
}
