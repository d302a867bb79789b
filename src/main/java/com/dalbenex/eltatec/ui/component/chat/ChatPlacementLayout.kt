/*
 * Places a single placeable in one of four ways chosen by `kind`. `offset` means a shift, a guard
 * or a container width, depending on the kind.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.layout.Placeable

class ChatPlacementLayout(
    @JvmField val placeable: Placeable,
    @JvmField val offset: Int,
    @JvmField val kind: Int,
) : (Placeable.PlacementScope) -> Unit {
    /**
     * The two-argument form is kind 1.
     */
    constructor(placeable: Placeable, offset: Int) : this(placeable, offset, 1)

    override fun invoke(p1: Placeable.PlacementScope) {
        with(p1) {
            when (kind) {
                // Shifts up and left by `offset` on both axes, without RTL mirroring.
                0 -> placeable.place(-offset, -offset)
                1 -> {
                    // With a zero or negative offset the placeable is never placed, so it is not
                    // drawn.
                    if (offset > 0) {
                        placeable.placeRelative(x = 0, y = 0)
                    }
                }
                // Centers within a width of `offset`. Offset 100 and width 40 give x = 30, and a
                // wider placeable gives a negative x.
                2 -> placeable.place(
                    x = (offset - placeable.width) / 2,
                    y = 0,
                )
                else -> placeable.place(
                    x = 0,
                    y = -offset,
                )
            }
        }
    }
}
