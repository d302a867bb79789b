package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.LayoutDirection

/** A rounded rectangle whose corners blend smoothly into the edges (drawn by [addSquircle]). */
class SquircleShape(
    topStart: CornerSize,
    topEnd: CornerSize,
    bottomEnd: CornerSize,
    bottomStart: CornerSize,
) : CornerBasedShape(topStart, topEnd, bottomEnd, bottomStart) {
    override fun copy(
        topStart: CornerSize,
        topEnd: CornerSize,
        bottomEnd: CornerSize,
        bottomStart: CornerSize,
    ): SquircleShape = SquircleShape(topStart, topEnd, bottomEnd, bottomStart)

    override fun createOutline(
        size: Size,
        topStart: Float,
        topEnd: Float,
        bottomEnd: Float,
        bottomStart: Float,
        layoutDirection: LayoutDirection,
    ): Outline {
        // addSquircle's "start" is the left edge, so right-to-left swaps the sides.
        val ltr = layoutDirection == LayoutDirection.Ltr
        val path = Path().apply {
            addSquircle(
                rect = Rect(0f, 0f, size.width, size.height),
                topStart = if (ltr) topStart else topEnd,
                topEnd = if (ltr) topEnd else topStart,
                bottomEnd = if (ltr) bottomEnd else bottomStart,
                bottomStart = if (ltr) bottomStart else bottomEnd,
            )
        }
        return Outline.Generic(path)
    }
}
