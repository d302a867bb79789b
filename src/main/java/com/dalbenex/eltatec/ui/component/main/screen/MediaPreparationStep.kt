/*
 * Handles each (active, page, settled) triple. It first clears readiness and the fallback page.
 * When both active and settled are false, it waits 120 ms and for the work gate, then publishes
 * page as prepared.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import com.eltatec.ui.component.main.screen.SquareScrollWorkGate

    internal class MediaPreparationStep(
        private val mediaPreparationReady: MutableState<Boolean>,
        private val fallbackPlaybackPage: MutableIntState,
        private val workGate: SquareScrollWorkGate,
        private val preparedMediaPage: MutableIntState
    ) : suspend (Triple<Boolean, Int, Boolean>) -> Unit {
        override suspend fun invoke(state: Triple<Boolean, Int, Boolean>) {
            val (active, page, settled) = state
            // The reset comes before the early return, so an active or settled state leaves ready
            // false and the fallback page at -1.
            mediaPreparationReady.value = false
            fallbackPlaybackPage.intValue = -1
            if (active || settled) {
                return
            }
            // Short pause before waiting on the work gate and marking the page prepared
            delay(120L)
            workGate.awaitReady()
            // Example: (false, 3, false) sets the prepared page and the fallback page to 3 and
            // ready to true. Cancellation during the delay or the wait leaves the reset values.
            preparedMediaPage.intValue = page
            fallbackPlaybackPage.intValue = page
            mediaPreparationReady.value = true
        }
    }
