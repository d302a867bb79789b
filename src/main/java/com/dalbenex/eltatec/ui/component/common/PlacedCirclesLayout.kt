/*
 * Positions each measured child so its center lands on the center of the circle with the same
 * index, scaled and shifted from the container's middle; circles must hold at least as many
 * entries as measurables.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.ui.layout.Placeable
import kotlin.math.roundToInt

internal class PlacedCirclesLayout(
    private val measurables: ArrayList<Placeable>,
    private val circles: List<PackedAvatarCircle>,
    private val containerWidthPx: Int,
    private val scale: Float,
    private val containerHeightPx: Int
) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(p1: Placeable.PlacementScope) {
        measurables.forEachIndexed { index, placeable ->
            val circle = circles[index]
            // Circle centers are relative to the middle of the container
            val x = (circle.centerX * scale
                    + containerWidthPx / 2.0f
                    - placeable.width / 2.0f).roundToInt()
            // Example: centerY 10, scale 2, container height 100 and child height 30 give 20 + 50
            // - 15 = 55.
            val y = (circle.centerY * scale
                    + containerHeightPx / 2.0f
                    - placeable.height / 2.0f).roundToInt()
            with(p1) {
                placeable.place(x, y)
            }
        }
    }
}
