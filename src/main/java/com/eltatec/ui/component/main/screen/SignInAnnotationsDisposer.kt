package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel

/**
 * Clears only the "checkins" key; other spotlight entries stay as they are.
 */
private class SignInAnnotationsDisposer(
    private val model: PlanetViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Clear the check-in spotlight entries when these annotations go away.
        model.spotlight.putCandidates("checkins", emptyList())
    }
}
