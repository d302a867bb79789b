/*
 * Serves two callbacks, chosen by callbackKind. Kind 0 places the target Placeable inside the
 * given placement scope. Any other kind treats the target as a WikiRowDrag and stores a measured
 * size into its heights. In that branch, xPosition serves as the row index and yOffset is added to
 * the height.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.IntSize

/**
 * 模式 0 在给定位置放置 Placeable；否则记录该行测得的高度加上额外偏移。
 */
class PlacementOrSizeCallback(
    private val target: Any,
    private val xPosition: Int,
    private val yOffset: Float,
    private val callbackKind: Int
) : (Any) -> Unit {
    override fun invoke(receiver: Any) {
        // In the height branch, a 40 px row with offset 8 is stored as 48.0.
        when (callbackKind) {
            0 -> (target as Placeable).let { placeable ->
                with(receiver as Placeable.PlacementScope) {
                    // toInt truncates the offset toward zero, so 12.9 places at y = 12.
                    placeable.place(xPosition, yOffset.toInt())
                }
            }

            else -> (target as WikiRowDrag).let { drag ->
                drag.heights[xPosition] = (receiver as IntSize).height + yOffset
            }
        }
    }
}
