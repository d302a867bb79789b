/*
 * Holds two captured values and a flag, and caseIndex chooses one of two behaviours. Index 0 ends
 * an interactive card flight by launching work on the given coroutine scope. Any other index draws
 * a card's content, sending feed cards through a recorded graphics layer.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import com.eltatec.ui.component.main.screen.ContentActionLambda
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TravelingCardLambda(
    val flag: Boolean,
    val firstCapture: Any?,
    val secondCapture: Any?,
    val caseIndex: Int,
) : (Any?) -> Any? {
    @Suppress("UNUSED_VARIABLE")
    override fun invoke(p1: Any?): Any? = when (caseIndex) {
        0 -> run {
            val flight = firstCapture as InteractiveCardFlight
            val beginAtStart = secondCapture as () -> Any?
            val coroutineScope = p1 as CoroutineScope

            TravelingCards
            // The two end steps run as separate coroutines, so neither one waits for the other.
            coroutineScope.launch { endInteractiveFirst(flight) }
            coroutineScope.launch { endInteractiveSecond(flight) }

            // With the flag set, the page seek fraction is cleared. Otherwise the captured action
            // runs in a third coroutine.
            if (flag) {
                TravelingCards.pageSeek.fraction = null
            } else {
                coroutineScope.launch { endInteractiveThird(beginAtStart) }
            }
            Unit
        }
        else -> run {
            val role = firstCapture as TravelingCardRole
            val feedLayer = secondCapture as GraphicsLayer
            val drawScope = p1 as ContentDrawScope

            // With the flag set nothing is drawn, not even the content.
            if (flag) {
                return@run
            }
            if (role == TravelingCardRole.FEED) {
                // Feed cards draw their content through the recorded layer.
                with(drawScope) { feedLayer.record { drawScope.drawContent() } }
                // The layer is recorded again on every draw, so it always shows the current
                // content.
                drawScope.drawLayer(feedLayer)
            } else {
                drawScope.drawContent()
            }
        }
    }
}

/** The released card's lift travel goes back to rest. */
private suspend fun endInteractiveFirst(flight: InteractiveCardFlight) {
    flight.travel.animateTo(0f, FcMotion.springSpecWithDefaults(FcMotion.Movement.Small))
}

/** The released card's arm (its press shrink) goes back to rest. */
private suspend fun endInteractiveSecond(flight: InteractiveCardFlight) {
    flight.arm.animateTo(0f, FcMotion.springSpecWithDefaults(FcMotion.Movement.Small))
}

/** Runs the action the flight began with. */
private suspend fun endInteractiveThird(beginAtStart: () -> Any?) {
    beginAtStart()
}
