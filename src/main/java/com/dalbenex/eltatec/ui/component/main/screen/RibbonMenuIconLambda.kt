/*
 * Shows the menu disclosure icon, drawn expanded whenever the shared state is true and reread on
 * each recomposition.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.common.FcMenuDisclosureIcon

internal class RibbonMenuIconLambda(
    private val state: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        FcMenuDisclosureIcon(
            expanded = this.state.value,
        )
    }
}
