/*
 * Builds the outline of a popup as a rounded squircle body joined to a curved arrow tip. The tip
 * points up when the placement is below its anchor and down otherwise. The shape reads placement
 * from mutable state on each call, so one instance follows later placement changes. The body and
 * the tip are built as separate paths, merged by a union, and appended to the supplied path.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.addSquircle

// Symmetric cubic bezier sail notch used by the composer popup shape.
class PopupArrowShape(
    private val density: Density,
    private val arrowWidth: Dp,
    private val placement: MutableState<ComposerPopupPlacement>
) : (Path, Size, LayoutDirection) -> Unit {
    override fun invoke(path: Path, size: Size, layoutDirection: LayoutDirection) {
        val arrowWidthPx = with(density) { arrowWidth.toPx() }
        val sailRadiusPx = with(density) { 16.dp.toPx() }
        val below = placement.value.below
        // The body leaves a band of arrowWidth at the top (below) or bottom (above) for the tip,
        // so the tip is arrowWidth tall and 2×arrowWidth wide.
        val bodyTop = if (below) arrowWidthPx else 0f
        val bodyBottom = size.height - if (below) 0f else arrowWidthPx
        // The buffer keeps the tip's base clear of the body's rounded corners.
        val arrowCornerBuffer = 1.52866f * sailRadiusPx + arrowWidthPx
        // When the width is under twice the buffer, the upper bound is raised to the lower one so
        // coerceIn cannot throw. For example, with a 16px radius and a 12px arrow, the buffer is
        // about 36.46. At a width of 60 the arrow is pinned at 36.46.
        val arrowCenterX =
            placement.value.arrowX.coerceIn(
                arrowCornerBuffer,
                (size.width - arrowCornerBuffer).coerceAtLeast(arrowCornerBuffer)
            )
        val squirclePath = Path().apply {
            this.addSquircle(
                Rect(0f, bodyTop, size.width, bodyBottom),
                sailRadiusPx,
                sailRadiusPx,
                sailRadiusPx,
                sailRadiusPx
            )
        }
        // The tip outline starts and ends 1px inside the body, so it overlaps the squircle and the
        // union leaves no seam.
        val tipPath = Path().apply {
            if (below) {
                moveTo(arrowCenterX - arrowWidthPx, bodyTop + 1f)
                lineTo(arrowCenterX - arrowWidthPx, bodyTop)
                // Each cubic runs from the base edge to the tip point at the outer edge, with
                // control points 2px from the center that round the point.
                cubicTo(
                    arrowCenterX - arrowWidthPx * 0.5f,
                    bodyTop,
                    arrowCenterX - 2f,
                    0f,
                    arrowCenterX,
                    0f
                )
                cubicTo(
                    arrowCenterX + 2f,
                    0f,
                    arrowCenterX + arrowWidthPx * 0.5f,
                    bodyTop,
                    arrowCenterX + arrowWidthPx,
                    bodyTop
                )
                lineTo(arrowCenterX + arrowWidthPx, bodyTop + 1f)
            } else {
                // This mirrors the upward tip and is traced in reverse horizontal order.
                moveTo(arrowCenterX + arrowWidthPx, bodyBottom - 1f)
                lineTo(arrowCenterX + arrowWidthPx, bodyBottom)
                cubicTo(
                    arrowCenterX + arrowWidthPx * 0.5f,
                    bodyBottom,
                    arrowCenterX + 2f,
                    size.height,
                    arrowCenterX,
                    size.height
                )
                cubicTo(
                    arrowCenterX - 2f,
                    size.height,
                    arrowCenterX - arrowWidthPx * 0.5f,
                    bodyBottom,
                    arrowCenterX - arrowWidthPx,
                    bodyBottom
                )
                lineTo(arrowCenterX - arrowWidthPx, bodyBottom - 1f)
            }
            close()
        }
        // The union merges body and tip into one outline.
        val chatBubbleShape =
            Path.combine(PathOperation.Union, squirclePath, tipPath)
        path.addPath(chatBubbleShape)
    }
}
