package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Tracks which square slot owns interaction focus, together with its bounds and button content.
 */
@Stable
class SquareInteractionFocus {
    var owner by mutableStateOf<Int?>(null)
        private set
    var bounds by mutableStateOf(Rect.Zero)
        private set
    var buttons by mutableStateOf<List<@Composable (Dp) -> Unit>>(emptyList())
        private set

    /** Drops the focus, whichever slot owns it. */
    fun clear() {
        owner = null
        buttons = emptyList()
    }

    fun releaseOwner(ownerSlot: Int?) {
        // A stale slot releasing late cannot clear a newer owner.
        if (ownerSlot == owner) owner = null
    }
    fun claimOwner(ownerSlot: Int, bounds: Rect) {
        // Claiming replaces any current owner outright. Buttons are cleared so the old owner's
        // buttons never show against the new bounds.
        owner = ownerSlot
        this.bounds = bounds
        buttons = emptyList()
    }

    /** Writes [currentSlotButtons] only while [ownerSlot] still owns focus; stale slots are ignored. */
    fun updateButtonsForOwner(ownerSlot: Int, currentSlotButtons: List<@Composable (Dp) -> Unit>) {
        if (ownerSlot == owner) {
            buttons = currentSlotButtons
        }
    }

    /**
     * Delegate that reads true while [slot] owns focus. Setting true claims focus with the bounds
     * returned by [boundsClaim]; setting false releases it.
     */
    fun binding(slot: Int, boundsClaim: () -> Rect): ReadWriteProperty<Any?, Boolean> =
        object : ReadWriteProperty<Any?, Boolean> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
                return owner == slot
            }
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
                // boundsClaim is evaluated only when focus is claimed, not when it is released.
                if (value) claimOwner(slot, boundsClaim()) else releaseOwner(slot)
            }
        }
}
