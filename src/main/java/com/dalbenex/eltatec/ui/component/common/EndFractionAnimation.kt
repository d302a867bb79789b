package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.core.Animatable
import com.dalbenex.eltatec.ui.component.theme.FcMotion

/**
 * Eases the page fraction back to 0, clears it, then calls [abandon].
 */
internal suspend fun endFractionAnimation(abandon: () -> Unit) {
    val fraction = TravelingCards.pageSeek.fraction
    // A null fraction starts the ease from 0.
    val carried = Animatable(fraction ?: 0f)
    // Each animation frame writes the current value back to the shared fraction.
    carried.animateTo(0f, FcMotion.tweenSpec(FcMotion.Movement.Small), block = { TravelingCards.pageSeek.fraction = value })
    // On cancellation neither this clear nor abandon runs.
    TravelingCards.pageSeek.fraction = null
    abandon()
}
