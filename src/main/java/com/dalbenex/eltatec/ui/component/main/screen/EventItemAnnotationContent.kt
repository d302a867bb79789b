/*
 * Shows a countdown number in large, bold, centered red text inside a row and removes the event
 * item from the view model's list once that number reaches zero. The shared timer state does two
 * jobs: it is the starting value passed to the countdown, and each new value replaces it, so the
 * Text recomposes on every tick.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.style.TextAlign
import com.dalbenex.eltatec.data.model.websocket.EventItemResponse
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.fcRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.eltatec.ui.component.main.screen.countdownFlow

internal class EventItemAnnotationContent(
    private val viewModel: PlanetViewModel,
    private val response: EventItemResponse,
    private val scope: CoroutineScope,
    private val timer: MutableIntState
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        // Keyed on Unit, the effect starts once when this content enters composition, and the
        // collection itself runs in the scope passed in.
        LaunchedEffect(Unit) {
            scope.launch {
                // The current timer value goes to countdownFlow together with 1000L, and each
                // value the flow emits overwrites the timer.
                countdownFlow(timer.intValue, 1000L).collect {
                    timer.intValue = it
                }
            }
        }
        Text(
            text = "${timer.intValue}",
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge.copy(
                color = fcRed,
                fontWeight = FcFontWeight.bold,
                textAlign = TextAlign.Center,
            ),
        )
        // The event item is dropped once its countdown has run out
        if (timer.intValue == 0) viewModel.eventItems.remove(response)
    }
}
