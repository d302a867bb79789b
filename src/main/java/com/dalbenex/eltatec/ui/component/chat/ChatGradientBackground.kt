/*
 * Paints chat backgrounds: a layered gradient under a repeating grain texture, and a panel
 * material that shows a blurred slice of a recorded background layer under a surface tint. The
 * panel draws that layer shifted by its own offset, so the area behind the panel lines up with it.
 * styleForIndex picks a gradient style from a 1-based index and wraps around the style list.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.graphics.BitmapShader
import android.graphics.Shader
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.common.Grain

@Composable
fun ChatBottomPanelMaterial(
    backgroundLayer: GraphicsLayer,
    backgroundOffset: Offset?,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier) {
        // With a null offset the blurred layer is skipped and only the tinted surface is drawn.
        if (backgroundOffset != null) Canvas(
            modifier = Modifier
                .matchParentSize()
                .blur(radius = 20.dp, edgeTreatment = BlurredEdgeTreatment.Rectangle),
            onDraw = {
                translate(-backgroundOffset.x, -backgroundOffset.y) {
                    // The negative offset moves the layer's point under the panel's top-left
                    // corner to the canvas origin.
                    drawLayer(backgroundLayer)
                }
            }
        )
        Box(Modifier.matchParentSize().background(ChatAppearance.controlSurface))
    }
}

@Composable
fun ChatGradientBackground(style: ChatGradientStyle, modifier: Modifier = Modifier) {
    // Remembered so the bitmap shader is built once, not on every recomposition.
    val grainPaint = remember {
        Paint().also {
            it.asFrameworkPaint().shader = BitmapShader(
                Grain.tile,
                Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT
            )
        }
    }
    Canvas(modifier.background(style.baseColor)) {
        drawRect(Brush.linearGradient(listOf(style.topLeft, style.bottomRight)))
        // The glow radius is 55% of the shorter side, so a 400×800 canvas gets a radius of 220.
        drawRect(Brush.radialGradient(listOf(style.center, Color.Transparent), center = center, radius = size.minDimension * .55f))
        drawRect(Brush.linearGradient(listOf(style.topRight, style.bottomLeft), Offset(size.width, 0f), Offset(0f, size.height)))
        val paint = grainPaint
        drawIntoCanvas { canvas ->
            canvas.drawRect(0f, 0f, size.width, size.height, paint)
        }
    }
}

/**
 * Indices are 1-based and wrap: index 1 gives the first style and index 0 gives the last, because
 * mod with a positive divisor is never negative.
 */
fun styleForIndex(index: Int): ChatGradientStyle =
    ChatGradientStyle.entries[(index - 1).mod(ChatGradientStyle.entries.size)]
