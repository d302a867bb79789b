/*
 * Draws a row of equal circles along the vertical middle of the canvas, spaced spacingPx apart.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

class DotsDrawBlock(val canvasHeight: Float, val baseDotSize: Float, val length: Float, val spacingPx: Float, val color: Color) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val centerY = canvasHeight / 2
        var x = baseDotSize
        // Centres start at baseDotSize and stop before length + baseDotSize, so size 4, length 20
        // and spacing 8 put dots at 4, 12 and 20. The loop relies on a positive spacingPx to reach
        // that bound.
        while (x < length + baseDotSize) {
            drawScope.drawCircle(
                color = color,
                radius = baseDotSize,
                center = Offset(x, centerY)
            )
            x += spacingPx
        }
    }
}
