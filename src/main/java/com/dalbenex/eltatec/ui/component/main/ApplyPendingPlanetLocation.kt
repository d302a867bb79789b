/*
 * Switches the UI to a given quote: selects it, ends text input and focus, shows the planet
 * screen, then loads the quote there.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.ui.focus.FocusManager
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.eltatec.ui.component.main.screen.MainScreen

suspend fun applyPendingPlanetLocation(
    quote: UnifiedContentQuote?,
    activity: MainActivity,
    focusManager: FocusManager
) {
    // A null quote leaves the selection, focus and screen unchanged.
    if (quote == null) return

    activity.mainViewModel.selectQuote(quote)
    focusManager.clearFocus(force = false)
    activity.mainViewModel.setInputActive(false)
    activity.mainViewModel.setCurrentScreen(MainScreen.Planet)
    activity.planetViewModel.loadQuote(quote)
}
