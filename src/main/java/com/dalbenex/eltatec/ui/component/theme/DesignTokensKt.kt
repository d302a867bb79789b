package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Draws the FcShadowToken as a shadow behind the content, following the given shape.
fun Modifier.fcShadow(token: FcShadowToken, shape: Shape): Modifier {
    return drawBehind {
        val blurRadiusPx = token.blurRadius.toPx()
        val offsetYPx = token.offsetY.toPx()
        // The paint color is transparent, so only the shadow layer shows and the shape itself is
        // not filled.
        val shadowPaint = Paint().also { paint ->
            paint.asFrameworkPaint().also { framework ->
                framework.color = android.graphics.Color.TRANSPARENT
                // The horizontal shadow offset is always zero; only the token's offsetY applies.
                framework.setShadowLayer(blurRadiusPx, 0f, offsetYPx, token.color.toArgb())
            }
        }
        // The outline is rebuilt on every draw from the current size and layout direction.
        val outline = shape.createOutline(size, layoutDirection, this)
        drawIntoCanvas { canvas -> canvas.drawOutline(outline, shadowPaint) }
    }
}

@Composable
fun FcTextShadowToken.resolve(): Shadow {
    val density = LocalDensity.current
    return Shadow(
        color = color,
        offset = Offset(0f, with(density) { offsetY.toPx() }),
        blurRadius = with(density) { blurRadius.toPx() }
    )
}

/** [scaledDimension] of this size, with the default maximum. */
@Composable
fun Dp.scaledDimension(): Dp = scaledDimension(this)

/**
 * Scales [base] by the font scale (capped at 1.6) and clamps the result to
 * [maximum], which defaults to base * 1.6 dp.
 */
@Composable
fun scaledDimension(base: Dp, maximum: Dp? = null): Dp {
    val density = LocalDensity.current
    // Font scale is capped at 1.6. For example, base 20 at scale 2.0 gives 32 dp.
    val effectiveScale = density.fontScale.coerceAtMost(1.6f)
    val scaled = base * effectiveScale
    val dynamicMaximum = maximum ?: base * 1.6f
    // An explicit smaller maximum still wins, so with a 24 dp maximum the 32 dp result is clamped
    // to 24.
    return if (scaled <= dynamicMaximum) scaled else dynamicMaximum
}
