/*
 * Builds one record per initial slot, each starting visible with direction 1.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.mutableStateListOf

/** Holds one record per slot along with the current value. */
internal class AnimatedNumericSlotRegistry(
    initialSlots: List<NumericTextSlot>,
    var value: Double,
) {
    /**
     * A snapshot state list, so adding or removing records recomposes its readers. Records keep
     * the value given at construction even when value changes later.
     */
    val records = mutableStateListOf<AnimatedNumericSlotRecord>().apply {
        addAll(
            initialSlots.map { slot ->
                AnimatedNumericSlotRecord(
                    initialSlot = slot,
                    value = value,
                    initialVisible = true,
                    initialDirection = 1,
                )
            },
        )
    }
}
