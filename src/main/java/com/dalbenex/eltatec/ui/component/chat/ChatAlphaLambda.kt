/*
 * Applies one progress value to the receiver passed to invoke, with kind picking both the receiver
 * type and the effect: offsetting, fading, tilting or scaling a graphics layer, fading a
 * TextureView, drawing an eight-blade iris, or building a padded draw block. No state is kept
 * between calls, and a receiver of the wrong type for the kind throws ClassCastException. Only the
 * last branch returns something other than Unit.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.view.TextureView
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.utils.LayerDrawBlock
import com.dalbenex.eltatec.utils.PlanetMarkerRadiusDp

class ChatAlphaLambda(val progress: Float, val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val collapse = p1 as GraphicsLayerScope
                // progress is read as a dp value: with progress 120 and a dragTargetHeight of 200,
                // the layer moves up by 80 dp, converted to pixels with the layer's density.
                collapse.translationY = with(collapse) { (progress - ChatBottomPanelCollapse.dragTargetHeight.value).dp.toPx() }
                return Unit
            }
            1 -> {
                // 相机光圈：8 片叶片随进度旋转并向外散开，进度为 1 时不再绘制
                val drawScope = p1 as DrawScope
                val p = progress.coerceIn(0f, 1f)
                if (p >= 1f) return Unit
                val w = drawScope.size.width
                val h = drawScope.size.height
                // This is the vertex radius of the octagon left open by the blades' inner edges.
                // The octagon's edges lie at R·cos(π/8) from the centre, so dividing half the
                // diagonal by cos(π/8) lets the opening clear every corner at full progress, with
                // a 2 dp margin added. For 300×400 px this gives 500/(2·0.924) ≈ 270.6 px, which
                // is then scaled by p.
                val scatterStartRadius =
                    ((kotlin.math.hypot(w.toDouble(), h.toDouble()).toFloat() / (2 * kotlin.math.cos(
                        Math.PI / 8
                    )).toFloat()) + with(drawScope) { 2.dp.toPx() }) * p
                // The outer corners sit three diagonals from the centre, far outside the drawn
                // area.
                val scatterEndRadius = kotlin.math.hypot(w.toDouble(), h.toDouble()).toFloat() * 3
                // The blades start at -90° and turn a further 30° as p goes from 0 to 1.
                val rotationBase = p * Math.PI / 6 - Math.PI / 2
                // At p = 0 the inner radius is 0 and all blades meet at the centre, so the whole
                // area is first painted in the base colour.
                if (p == 0f) drawScope.drawRect(color = Color(0.13f, 0.13f, 0.13f, 1.0f))
                repeat(8) { index ->
                    val angle0 = index * Math.PI / 4 + rotationBase
                    val angle1 = Math.PI / 4 + angle0
                    val inner0 = drawScope.pointOnCircle(scatterStartRadius, angle0)
                    val inner1 = drawScope.pointOnCircle(scatterStartRadius, angle1)
                    val outer0 =
                        drawScope.pointOnCircle(scatterEndRadius, angle0 + Math.PI / 8)
                    val outer1 =
                        drawScope.pointOnCircle(scatterEndRadius, angle1 + Math.PI / 8)
                    val path = Path().apply {
                        moveTo(inner0.x, inner0.y)
                        lineTo(inner1.x, inner1.y)
                        lineTo(outer1.x, outer1.y)
                        lineTo(outer0.x, outer0.y)
                        close()
                    }
                    // The tones cycle through 0.12, 0.132 and 0.144 over consecutive blades.
                    val tone = 0.12f + (index % 3) * 0.012f
                    val color = Color(tone, tone, tone, 1.0f)
                    drawScope.drawPath(path, color = color)
                    // A stroke in the same colour widens each blade slightly, so neighbouring
                    // blades overlap along their shared edges.
                    drawScope.drawPath(
                        path,
                        color,
                        style = Stroke(
                            width = drawScope.density * 0.75f
                        )
                    )
                    // This draws a faint white line along the blade's angle0 edge, from its inner
                    // corner to its outer corner.
                    drawScope.drawLine(
                        color = Color.White.copy(alpha = 0.14f),
                        start = inner0,
                        end = outer0,
                        strokeWidth = drawScope.density * 0.5f
                    )
                }
                return Unit
            }
            2 -> {
                val textureView = p1 as TextureView
                textureView.alpha = progress
                return Unit
            }
            3 -> {
                val graphicsLayer = p1 as GraphicsLayerScope
                graphicsLayer.alpha = progress
                return Unit
            }
            4 -> {
                val graphicsLayer = p1 as GraphicsLayerScope
                graphicsLayer.alpha = progress
                return Unit
            }
            5 -> {
                val layerScope = p1 as GraphicsLayerScope
                layerScope.rotationX = progress
                layerScope.cameraDistance = 16f * layerScope.density
                return Unit
            }
            6 -> {
                val layerScope = p1 as GraphicsLayerScope
                layerScope.alpha = progress
                return Unit
            }
            7 -> {
                val layerScope = p1 as GraphicsLayerScope
                layerScope.scaleX = progress
                layerScope.scaleY = progress
                return Unit
            }
            8 -> {
                val layerScope = p1 as GraphicsLayerScope
                layerScope.scaleX = progress
                layerScope.scaleY = progress
                return Unit
            }
            else -> {
                val cacheScope = p1 as CacheDrawScope
                // The rect passed to LayerDrawBlock extends past each side by 1.3 times three
                // PlanetMarkerRadiusDp, converted to px. For example, with 40 px of padding, a
                // 100×100 px area gives a rect from -40 to 140 on both axes.
                val ringTravelRadius = (PlanetMarkerRadiusDp * 3).dp
                val pulsePadding = with(cacheScope) { (ringTravelRadius * 1.3f).toPx() }
                val blurPaint = Paint().apply {
                    alpha = progress
                    blendMode = BlendMode.Screen
                }
                return cacheScope.onDrawWithContent(
                    LayerDrawBlock(
                        Rect(
                            left = -pulsePadding,
                            top = -pulsePadding,
                            right = cacheScope.size.width + pulsePadding,
                            bottom = cacheScope.size.height + pulsePadding
                        ), blurPaint, 1
                    )
                )
            }
        }
    }
}
