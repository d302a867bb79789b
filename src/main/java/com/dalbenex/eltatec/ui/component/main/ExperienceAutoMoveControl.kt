/*
 * Shows a full-width bar over a backdrop that fades from the bottom, but only while the planet
 * view model holds an experience session. Tapping the bar switches to the Planet tab and opens the
 * planet map on that session.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.BackdropDirection
import com.dalbenex.eltatec.ui.component.common.ProgressiveBackdrop
import com.dalbenex.eltatec.ui.component.common.ProgressiveBackdropState
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.eltatec.ui.component.main.screen.MainScreen

/**
 * Off the Planet page while an experience runs: a bar over the backdrop that goes back to the
 * planet, whose camera then moves to the running session.
 */
@Composable
fun ExperienceAutoMoveControl(backdrop: ProgressiveBackdropState) {
    val mainViewModel: MainViewModel = viewModel()
    val planetViewModel: PlanetViewModel = viewModel()
    // Without a session, nothing is drawn and the bar takes no space.
    val session = planetViewModel.experienceSession ?: return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // This goes first: updateHome clears the destination stack, so the planet shows
                // under the map.
                mainViewModel.navigateTo(MainScreen.Planet)
                // Uses the session id captured when the bar was composed.
                planetViewModel.openPlanetMap(session.sessionId)
            },
        contentAlignment = Alignment.Center,
    ) {
        // matchParentSize gives the backdrop the size the text sets, without growing the box.
        ProgressiveBackdrop(
            state = backdrop,
            modifier = Modifier.matchParentSize(),
            direction = BackdropDirection.Bottom,
            header = false,
        )
        // The 16 dp vertical padding sets the bar's height.
        Text(
            text = stringResource(R.string.experience_continue_play),
            color = FcColors.onSurface,
            modifier = Modifier.padding(vertical = 16.dp),
        )
    }
}
