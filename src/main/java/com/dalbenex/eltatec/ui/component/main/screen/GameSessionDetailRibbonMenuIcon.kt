package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.common.FcMenuDisclosureIcon

/** Disclosure chevron of the session detail ribbon's menu section, following the expanded state. */
internal class GameSessionDetailRibbonMenuIcon(private val expanded: MutableState<Boolean>) {
    /**
     * Reading expanded.value during composition makes the chevron recompose whenever the menu
     * toggles.
     */
    @Composable
    operator fun invoke() = FcMenuDisclosureIcon(expanded.value)
}
