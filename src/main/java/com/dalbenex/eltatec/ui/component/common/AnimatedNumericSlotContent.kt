/*
 * Pairs a numeric text slot with the value it was shown for.
 */
package com.dalbenex.eltatec.ui.component.common

internal data class AnimatedNumericSlotContent(
    val slot: NumericTextSlot,
    val value: Double,
)
