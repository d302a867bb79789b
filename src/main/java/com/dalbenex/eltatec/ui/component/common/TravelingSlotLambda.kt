/*
 * Kind 0 returns a disposer for the name and role slot. Any other kind records a laid-out node's
 * bounds in the shared slots map, and FEED roles are also recorded by name in feedFrames.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

public class TravelingSlotLambda(public val name: String, public val role: TravelingCardRole, public val kind: Int) : (Any?) -> Any? {
    /**
     * The bounds are the root position plus the node size, so a node at (10,20) sized 100x50 gives
     * Rect(10,20,110,70).
     */
    public override fun invoke(p1: Any?): Any? = when (this.kind) {
        0 -> TravelingCardSlotDispose(name, role)
        else -> { val c = p1 as LayoutCoordinates; val b = c.positionInRoot(); val s = Size(width = c.size.width.toFloat(), height = c.size.height.toFloat()); val bounds = Rect(b, s); com.dalbenex.eltatec.ui.component.common.TravelingCards.slots.put(Pair(name, role), bounds); if (role == TravelingCardRole.FEED) com.dalbenex.eltatec.ui.component.common.TravelingCards.feedFrames.put(name, bounds); Unit }
    }
}
