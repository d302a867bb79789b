package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.isSessionOpenable
import com.eltatec.ui.component.main.screen.ExperiencePauseAction

/** Item of the session detail ribbon's menu section. */
private class GameSessionDetailRibbonMenuSection(
    private val enabled: Boolean,
    private val viewModel: PlanetViewModel,
    private val sessionId: String,
    private val visibleState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Leave is enabled only when the caller allows it and isSessionOpenable holds for this
        // session. The click passes the session id as variant, along with the shared visibility
        // and loading states.
        FcDropdownMenuItem(
            text = { PageTitle("Leave", rawSize = 18) },
            onClick = {
                ExperiencePauseAction(
                    viewModel = viewModel,
                    variant = sessionId,
                    visibleState = visibleState,
                    loadingState = loadingState
                )
            },
            enabled = enabled && isSessionOpenable(viewModel, sessionId)
    )
    }
}
