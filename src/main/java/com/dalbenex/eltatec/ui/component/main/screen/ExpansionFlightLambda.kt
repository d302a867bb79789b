/*
 * Passes the progress and travel values fixed at construction to TravelingCards.updateInteractive
 * each time invoke is called.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.common.TravelingCards

import kotlinx.coroutines.CoroutineScope

class ExpansionFlightLambda(private val progress: Float, private val travel: Float) {
    suspend fun invoke(scope: CoroutineScope) {
        TravelingCards.updateInteractive(progress, travel)
    }
}
