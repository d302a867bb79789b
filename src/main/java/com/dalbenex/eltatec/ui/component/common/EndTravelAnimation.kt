/*
 * Returns the flight's travel offset, which updateInteractive snaps to the drag offset, to rest.
 */
package com.dalbenex.eltatec.ui.component.common

import com.dalbenex.eltatec.ui.component.theme.FcMotion

internal suspend fun endTravelAnimation(flight: InteractiveCardFlight) {
    // Suspends until the medium spring settles at 0.
    flight.travel.animateTo(0f, FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium))
}
