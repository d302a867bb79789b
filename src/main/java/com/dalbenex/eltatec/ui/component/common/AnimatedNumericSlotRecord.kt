/*
 * Keeps one column's slot, value, roll direction and visibility in Compose state, so composables
 * that read them recompose when they change.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.mutableStateOf

/** Mutable value holder for one column that may need to remain visible while leaving. */
internal class AnimatedNumericSlotRecord(
    initialSlot: NumericTextSlot,
    value: Double,
    initialVisible: Boolean,
    initialDirection: Int,
) {
    private val contentState = mutableStateOf(
        AnimatedNumericSlotContent(initialSlot, value),
    )
    /**
     * The registry seeds this with 1.
     */
    private val directionState = mutableStateOf(initialDirection)

    var content: AnimatedNumericSlotContent
        get() = contentState.value
        set(value) {
            contentState.value = value
        }

    val slot: NumericTextSlot
        get() = content.slot

    var direction: Int
        get() = directionState.value
        set(value) {
            directionState.value = value
        }

    /**
     * Starts at initialVisible but always targets visible, so a record created hidden animates
     * into view the first time it is observed.
     */
    val visibilityState = MutableTransitionState(initialVisible)
        .apply { targetState = true }
}
