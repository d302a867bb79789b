/*
 * Builds a placement block that centres a placeable on a point packed into a Long, clamped to stay
 * padding away from each edge. The clamp is used only when maxX or maxY is at least padding, since
 * coerceIn throws otherwise. On a tighter axis, the child is centred in the constraints instead.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

fun CenteredPlacementLayout(
    placeable: Placeable,
    centerOffset: Long,
    constraints: Constraints,
    padding: Int,
): Placeable.PlacementScope.() -> Unit = {
    // The packed offset holds x in the high 32 bits and y in the low 32 bits.
    val center = Offset(
        x = Float.fromBits((centerOffset shr 32).toInt()),
        y = Float.fromBits((centerOffset and 0xffffffffL).toInt()),
    )
    val maxWidth = constraints.maxWidth
    val maxHeight = constraints.maxHeight
    val maxX = maxWidth - padding - placeable.width
    val maxY = maxHeight - padding - placeable.height
    val x = if (maxX >= padding) {
        (center.x - (placeable.width / 2f)).roundToInt().coerceIn(padding, maxX)
    } else {
        // This is negative when the child is wider than maxWidth; e.g. 120 in 100 gives -10.
        maxWidth.minus(placeable.width).div(2)
    }
    val y = if (maxY >= padding) {
        (center.y - (placeable.height / 2f)).roundToInt().coerceIn(padding, maxY)
    } else {
        maxHeight.minus(placeable.height).div(2)
    }
    placeable.place(x, y)
}
