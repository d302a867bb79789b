/*
 * Runs drawing and layer callbacks that read their value from valueProvider at call time, not at
 * construction. Kind 0 fills the draw area with a rounded rectangle whose colour is interpolated
 * between two theme colours. Kinds 2 and 3 apply the value as a uniform graphics-layer scale. In
 * those kinds the provider must return a Number, or the cast throws.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import com.dalbenex.eltatec.ui.component.theme.FcColors

class FadeScaleAction(
    private val valueProvider: () -> Any?,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(input: Any?) {
        when (kind) {
            0 -> {
                val scope = input as DrawScope
                val colors = FcColors
                // The fraction picks the colour: 0 gives pureWhite, 1 gives navigationRibbonIcon,
                // and 0.5 gives the midpoint.
                val color = lerp(
                    colors.pureWhite,
                    colors.navigationRibbonIcon,
                    (valueProvider() as Number).toFloat()
                )
                // Half the width as the corner radius: a 48 px wide area gets 24 px corners, so a
                // square area draws as a circle.
                val radius = scope.size.width / 2
                scope.drawRoundRect(
                    color,
                    cornerRadius = CornerRadius(radius, radius)
                )
            }
            1 -> {
                (input as Int)
                val mapSize = BaseMapSize
                valueProvider()
            }
            2 -> {
                val scope = input as GraphicsLayerScope
                val num = valueProvider() as Number
                val floatValue = num.toFloat()
                // The same factor on both axes keeps the aspect ratio. For example, 0.5 halves
                // both width and height.
                scope.scaleX = floatValue
                scope.scaleY = floatValue
            }
            3 -> {
                val scope = input as GraphicsLayerScope
                val num = valueProvider() as Number
                val floatValue = num.toFloat()
                scope.scaleX = floatValue
                scope.scaleY = floatValue
            }
            else -> {
                val offset = input as Offset
                valueProvider()
            }
        }
    }
}
