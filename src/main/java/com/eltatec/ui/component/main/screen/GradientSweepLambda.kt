/*
 * Packs several unrelated Compose callbacks into one function object, with the constructor's
 * branch choosing the role: a draw lambda, a graphics-layer block, a size-change handler or a
 * plain float setter. Each role reads or writes the one MutableFloatState it was built with, so
 * instances built on the same state can feed each other. The argument is cast to the type its
 * branch expects, and any other type throws ClassCastException.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
import kotlin.math.PI
import kotlin.math.sin

/**
 * 合并的回调：
 * - 0：按进度绘制横扫的渐变光带；
 * - 1：按状态设置 translationX；
 * - 2、3：记录尺寸的宽（至少为 1）/ 高；
 * - 其余：直接写入浮点值。
 */
class GradientSweepLambda(
    private val state: MutableFloatState,
    private val branch: Int,
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        val self = this
        val state = (self).state
        when ((self).branch) {
            0 -> {
                val scope = p1 as DrawScope
                // Horizontal centre of the band follows progress linearly: with width 100,
                // progress 0 gives -120, 0.5 gives 50 and 1 gives 220, so the band enters from
                // beyond the left edge and leaves beyond the right.
                val 位移 = (state.floatValue * 3.4f - 1.2f) * scope.size.width
                // Half the gradient's length, so the band spans 1.3 widths along its axis.
                val 扩展 = scope.size.width * 0.65f
                // One full sine cycle per unit of progress, with an amplitude of 8% of the height;
                // at progress 0.25 the band sits 0.08 heights lower.
                val 呼吸 = sin(state.floatValue * PI.toFloat() * 2f) * scope.size.height * 0.08f
                // The gradient runs from 0.15 heights above the top to 0.15 below the bottom,
                // which tilts the band while the x offsets slide it.
                val yStart = 呼吸 - scope.size.height * 0.15f
                val yEnd = 呼吸 + scope.size.height * 1.15f
                // No size is given, so the whole draw area is filled; both ends of the gradient
                // are transparent and the middle alphas stay at or below 0.06, giving a faint
                // tint.
                scope.drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color(0xFF62D9FF).copy(alpha = 0.026999999f),
                            Color(0xFF8B7CFF).copy(alpha = 0.0432f),
                            Color(0xFFFF8FC7).copy(alpha = 0.0528f),
                            Color.White.copy(alpha = 0.06f),
                            Color(0xFFFFC86B).copy(alpha = 0.053999998f),
                            Color(0xFF62E4C3).copy(alpha = 0.040799998f),
                            Color.Transparent,
                        ),
                        start = Offset(位移 - 扩展, yStart),
                        end = Offset(位移 + 扩展, yEnd),
                    ),
                )
            }
            1 -> {
                val scope = p1 as GraphicsLayerScope
                scope.translationX = state.floatValue
            }
            2 -> {
                // The stored value is the width, raised to 1 when smaller: width 0 stores 1, width
                // 320 stores 320.
                val aspectRatio = (p1 as IntSize).width.toFloat()
                state.floatValue = if (aspectRatio < 1f) 1f else aspectRatio
            }
            3 -> {
                state.floatValue = (p1 as IntSize).height.toFloat()
            }
            else -> {
                // Every branch number other than 0 to 3 lands here and expects the argument to be
                // a Float.
                state.floatValue = p1 as Float
            }
        }
    }
}
