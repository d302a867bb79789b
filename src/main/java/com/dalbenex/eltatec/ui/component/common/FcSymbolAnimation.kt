/*
 * Holds one symbol animation's settings; isValid checks them and reports problems as false instead
 * of throwing.
 */
package com.dalbenex.eltatec.ui.component.common

/** An animation contract; [isValid] checks its speed and its effect/direction combination. */
data class FcSymbolAnimation(
    val effect: FcSymbolEffect,
    val speed: Double,
    val direction: FcSymbolDirection,
    val repeatMode: FcSymbolRepeat,
) {
    fun isValid(): Boolean {
        // isFinite rejects NaN and infinities, and the range is inclusive, so both 0.25 and 4.0
        // pass.
        val speedValid = speed.isFinite() && speed in 0.25..4.0
        val directionValid = when (effect) {
            // Bounce accepts only Default, Up or Down; Wiggle accepts any direction.
            FcSymbolEffect.Bounce -> direction in arrayOf(FcSymbolDirection.Default, FcSymbolDirection.Up, FcSymbolDirection.Down)
            FcSymbolEffect.Wiggle -> true
            FcSymbolEffect.Pulse,
            FcSymbolEffect.Breathe -> direction == FcSymbolDirection.Default
        }
        return speedValid && directionValid
    }
}
