/*
 * Reports whether a layout captured earlier still applies. It requires that the activity panel is
 * visible and still on the captured page, that both the session and composer generations are
 * unchanged, and that the live layout state equals the captured layout. Any one mismatch yields
 * false.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.State
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage

class SessionLayoutValidator(
    private val viewModel: MainViewModel,
    private val panelPage: ActivityPanelPage,
    private val sessionGeneration: Long,
    private val composerGeneration: Long,
    private val layout: DynamicLayout,
    private val layoutState: State<DynamicLayout>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        if (!viewModel.activityPanel.visible) return false
        if (viewModel.activityPanelPage != panelPage ||
            viewModel.unifiedContentService.sessionGeneration != sessionGeneration ||
            viewModel.composerSessionGeneration != composerGeneration
        ) {
            return false
        }
        // Compared with DynamicLayout equality against the current state value, read at call time.
        return layoutState.value == layout
    }
}
