/*
 * Clears the view model's displayed chapter event code on disposal, but only while it still equals
 * this destination's event code.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.DisposableEffectResult

import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination

internal class ActivityChaptersDisposable(
    private val model: PlanetViewModel,
    private val destination: NavigationDestination.ActivityChapters,
) : DisposableEffectResult {
    override fun dispose() {
        // A different code means another destination has taken over, so the check leaves that code
        // untouched.
        if (model.chapterActivities.displayedEventCode == destination.eventCode) {
            model.chapterActivities.displayedEventCode = null
        }
    }
}
