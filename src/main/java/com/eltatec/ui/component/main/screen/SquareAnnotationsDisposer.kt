package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel

/**
 * Clears only the "squares" key; other spotlight entries stay as they are.
 */
private class SquareAnnotationsDisposer(
    private val model: PlanetViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Clear the square spotlight entries when these annotations go away.
        model.spotlight.putCandidates("squares", emptyList())
    }
}
