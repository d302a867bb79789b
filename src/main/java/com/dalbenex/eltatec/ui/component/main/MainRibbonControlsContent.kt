/*
 * Holds a view state and back callback so NavigationRibbonControls can be composed later through a
 * call that takes no arguments.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState

internal class MainRibbonControlsContent(
    private val state: ViewState,
    private val onClick: () -> Unit
) : Any() {
    @Composable
    operator fun invoke() = NavigationRibbonControls(state, onClick)
}
