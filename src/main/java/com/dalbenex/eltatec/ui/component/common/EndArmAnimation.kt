package com.dalbenex.eltatec.ui.component.common

import com.dalbenex.eltatec.ui.component.theme.FcMotion

/**
 * Springs the flight's arm back to 0.
 */
internal suspend fun endArmAnimation(flight: InteractiveCardFlight) {
    // Suspends until the spring settles or the caller is cancelled.
    flight.arm.animateTo(0f, FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium))
}
