/*
 * Places the single measured child at the origin for the layout case that created it, numbered as
 * in AdaptiveLayoutFunction. Cases 1 and 2 use placeRelative, so in right-to-left layouts the
 * child is mirrored to the right edge. Cases 0 and 3, the unbounded-width paths, use place and
 * stay at the left in either direction.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.ui.layout.Placeable

class PlacementFunction(
    private val placeable: Placeable,
    private val caseIndex: Int,
) : (Placeable.PlacementScope) -> Unit {

    /**
     * Any index above 2 takes the case 3 path.
     */
    override fun invoke(scope: Placeable.PlacementScope) = when (caseIndex) {
        0 -> placeUnboundedPanel(scope)
        1 -> placeWidenedPanel(scope)
        2 -> placeInsetColumn(scope)
        else -> placeUnboundedSplit(scope)
    }

    private fun placeUnboundedPanel(scope: Placeable.PlacementScope) {
        with(scope) { placeable.place(0, 0) }
    }

    private fun placeWidenedPanel(scope: Placeable.PlacementScope) {
        with(scope) { placeable.placeRelative(0, 0) }
    }

    private fun placeInsetColumn(scope: Placeable.PlacementScope) {
        with(scope) { placeable.placeRelative(0, 0) }
    }

    private fun placeUnboundedSplit(scope: Placeable.PlacementScope) {
        with(scope) { placeable.place(0, 0) }
    }
}
