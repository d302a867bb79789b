package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.isSessionOpenable
import com.eltatec.ui.component.main.screen.ExperiencePauseAction

/** Item of the session detail ribbon's menu section. */
internal class GameSessionDetailRibbonMenuSection(
    private val enabled: Boolean,
    private val viewModel: PlanetViewModel,
    private val sessionId: String,
    private val visibleState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Leave is enabled only when the caller allows it and isSessionOpenable holds for this
        // session. The click runs the pause action (variant 0) for the session id, with the shared visibility
        // and loading states.
        FcDropdownMenuItem(
            text = { PageTitle("Leave", rawSize = 18) },
            onClick = {
                ExperiencePauseAction(viewModel, sessionId, visibleState, loadingState, 0).invoke()
            },
            enabled = enabled && isSessionOpenable(viewModel, sessionId)
    )
    }
}

/** A menu title in the page-title face at [rawSize] sp. */
@Composable
private fun PageTitle(text: String, rawSize: Int) {
    Text(text = text, fontSize = rawSize.sp)
}
