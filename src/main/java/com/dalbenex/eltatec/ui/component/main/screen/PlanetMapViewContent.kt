/*
 * Picks what the animated map action area shows from an integer state: square actions for 2,
 * check-in actions for 1, and a date picker bound to the planet view model otherwise. A check-in
 * or square passed to the constructor takes priority over its mutable state, so the state is used
 * only when no value was passed.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.readableWidth
import com.eltatec.ui.component.main.screen.CheckinSelectedActions
import com.eltatec.ui.component.main.screen.PlanetDatePicker
import com.eltatec.ui.component.main.screen.SquareSelectedActions

internal class PlanetMapViewContent(
    private val checkin: CheckinDetail?,
    private val selectedSquare: Square?,
    private val viewModel: PlanetViewModel,
    private val mainViewModel: MainViewModel,
    private val checkinState: MutableState<CheckinDetail?>,
    private val squareState: MutableState<Square?>
) : @Composable (AnimatedContentScope, Int) -> Unit {
    /**
     * This getter is evaluated on every read, so when checkin is null a later change to
     * checkinState is still picked up.
     */
    private val ch: CheckinDetail?
        get() = checkin ?: checkinState.value
    private val sq: Square?
        get() = selectedSquare ?: squareState.value

    @Composable
    override fun invoke(contentScope: AnimatedContentScope, currentState: Int) {
        // A state whose selection is null falls through to the date picker, so state 2 with no
        // square shows the picker. The picker's dial date is the sampled business date shifted by
        // mapDialDayOffset days, and the unshifted date is passed as its base.
        when {
            // Square selected action
            currentState == 2 && sq != null ->
                SquareSelectedActions(sq!!, viewModel, mainViewModel)
            // In case, checkin got selected and action bar is to be shown
            currentState == 1 && ch != null -> {
                CheckinSelectedActions(
                    checkin = ch!!,
                    viewModel = viewModel,

                    mainViewModel = mainViewModel,
                )
            }
            else -> PlanetDatePicker(
                dialBusinessDate = viewModel.sampledBusinessDate.plusDays(viewModel.mapDialDayOffset),
                timeSec = viewModel.timeWindow.center,
                onChange = viewModel::updatePlanetTimeSec,
                onDateChange = viewModel::selectMapDialDate,
                modifier = Modifier.readableWidth(),
                baseSampledBusinessDate = viewModel.sampledBusinessDate,
            )
        }
    }
}
