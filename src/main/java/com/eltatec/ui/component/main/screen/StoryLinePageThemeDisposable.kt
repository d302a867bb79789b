package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import com.dalbenex.eltatec.ui.component.main.screen.tree.PageTheme
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController

/** Clears the page theme on dispose, but only if it is still the one this page set. */
class StoryLinePageThemeDisposable(
    private val theme: PageTheme
) : DisposableEffectResult {
    override fun dispose() {
        // Another page may have set its own theme since this one did. Clearing only a matching
        // theme leaves that newer theme in place.
        if (SolarThemeController.pageTheme == theme) {
            SolarThemeController.pageTheme = null
        }
    }
}
