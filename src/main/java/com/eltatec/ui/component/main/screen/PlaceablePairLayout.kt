/*
 * Places an anchor and a content placeable within fixed constraints, with vertical placement
 * derived from the content height and two paddings. Mode 0 centres the content horizontally; every
 * other mode puts it at x 0. The anchor position is computed the same way in both modes.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

class PlaceablePairLayout(
    private val topPadding: Int,
    private val bottomPadding: Int,
    private val reservedWidth: Int,
    private val mode: Int,
    private val constraints: Constraints,
    private val contentPlaceable: Placeable,
    private val anchorPlaceable: Placeable,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) = when (mode) {
        0 -> {
            val availableHeight = constraints.maxHeight - topPadding - bottomPadding
            // Centres the content in the height left after both paddings, clamped to 0: maxHeight
            // 500, paddings 20 and 30, and content height 200 give (450 - 200) / 2 = 125.
            val topY = ((availableHeight - contentPlaceable.measuredHeight) / 2).coerceAtLeast(0)
            // Centred by reservedWidth, not by the anchor's own measured width.
            val anchorX = (constraints.maxWidth - reservedWidth) / 2
            with(scope) {
                anchorPlaceable.placeRelative(anchorX, topY)
                // The content sits below topY by both paddings added together, so with the figures
                // above it starts at 175.
                contentPlaceable.placeRelative(
                    (constraints.maxWidth - contentPlaceable.measuredWidth) / 2,
                    topY + topPadding + bottomPadding,
                )
            }
        }
        else -> {
            val availableHeight = constraints.maxHeight - topPadding - bottomPadding
            val topY = ((availableHeight - contentPlaceable.measuredHeight) / 2).coerceAtLeast(0)
            val anchorX = (constraints.maxWidth - reservedWidth) / 2
            with(scope) {
                anchorPlaceable.placeRelative(anchorX, topY)
                // Same vertical position as in mode 0; only the horizontal centring is dropped.
                contentPlaceable.placeRelative(0, topY + topPadding + bottomPadding)
            }
        }
    }
}
