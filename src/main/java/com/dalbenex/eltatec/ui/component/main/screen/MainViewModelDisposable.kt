/*
 * Puts MainViewModel's map-scaffold fields back to fixed values when the screen's DisposableEffect
 * is disposed.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import com.dalbenex.eltatec.ui.component.main.MainViewModel

/**
 * Disposable that resets [MainViewModel] map-scaffold state when the
 * composition is removed.
 */
class MainViewModelDisposable(
    private val mainViewModel: MainViewModel
) : DisposableEffectResult {
    override fun dispose() {
        mainViewModel.showMapScaffold = false
        mainViewModel.restoreBottomNavStateAfterPlanetMapBack = false
        mainViewModel.restoreBottomNavStateAfterPlanetNonGaeTabLeave = null
        // The remaining interaction flags are reset inside MainViewModel, so that method decides
        // which flags are cleared.
        mainViewModel.resetMapScaffoldInteractionFlags()
    }
}
