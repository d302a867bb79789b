package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb

/** Draws the [shadow] token's blurred, offset shadow of [shape] behind the content. */
fun Modifier.shadowBehind(shadow: FcShadowToken, shape: Shape): Modifier = drawBehind {
    val outline = shape.createOutline(size, layoutDirection, this)
    val paint = Paint()
    paint.asFrameworkPaint().apply {
        isAntiAlias = true
        color = Color.Transparent.toArgb()
        setShadowLayer(
            shadow.blurRadius.toPx(),
            shadow.offsetX.toPx(),
            shadow.offsetY.toPx(),
            shadow.color.toArgb(),
        )
    }
    drawIntoCanvas { canvas ->
        when (outline) {
            is Outline.Rectangle -> canvas.drawRect(outline.rect, paint)
            is Outline.Rounded -> canvas.drawPath(androidx.compose.ui.graphics.Path().apply { addRoundRect(outline.roundRect) }, paint)
            is Outline.Generic -> canvas.drawPath(outline.path, paint)
        }
    }
}
