/*
 * Adds one top-anchored squircle to the supplied Path, narrowed by the same inset on both sides,
 * with one radius for all four corners. The layout direction is never read, so the shape is
 * identical in either direction.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.LayoutDirection
import com.dalbenex.eltatec.ui.component.theme.addSquircle

class ShapeInsetFractionShape(
    val horizontalInset: Float,
    val baseHeight: Float,
    val heightFraction: Float,
    val cornerRadius: Float
) : (Path, Size, LayoutDirection) -> Unit {
    override fun invoke(path: Path, size: Size, layoutDirection: LayoutDirection) {
        val width = size.width
        val inset = horizontalInset
        // Height grows from baseHeight towards the full height by heightFraction
        val desiredHeight = baseHeight + (size.height - baseHeight) * heightFraction
        // For a 300×200 size, inset 16, baseHeight 40 and fraction 0.5, the rect spans x 16–284
        // and y 0–120 (40 + 160 × 0.5).
        path.addSquircle(
            Rect(
                left = inset,
                top = 0f,
                right = width - inset,
                bottom = desiredHeight
            ),
            cornerRadius,
            cornerRadius,
            cornerRadius,
            cornerRadius
        )
    }
}
