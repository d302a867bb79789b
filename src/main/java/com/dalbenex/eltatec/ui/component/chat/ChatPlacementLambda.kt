/*
 * Places an optional leading item at the origin and a required trailing item on the same top edge,
 * after the leading item or also at the start.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.layout.Placeable

class ChatPlacementLambda(
    private val trailingAfterLeading: Boolean,
    private val leadingWidth: Int,
    private val gap: Int,
    private val leadingPlaceable: Placeable?,
    private val trailingPlaceable: Placeable,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        leadingPlaceable?.let { with(scope) { it.placeRelative(0, 0) } }
        // Example: leading width 40 and gap 8 put the trailing item at 48; when false both start
        // at 0 and may overlap.
        val trailingX = if (trailingAfterLeading) leadingWidth + gap else 0
        with(scope) { trailingPlaceable.placeRelative(trailingX, 0) }
    }
}
