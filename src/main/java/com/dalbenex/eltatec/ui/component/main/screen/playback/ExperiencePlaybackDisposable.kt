/*
 * On disposal, cancels any running export, clears export progress and callback, and unregisters
 * this state from MainViewModel only if it is still the current playback.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import androidx.compose.runtime.DisposableEffectResult
import com.dalbenex.eltatec.ui.component.main.MainViewModel

class ExperiencePlaybackDisposable(
    private val state: PlaybackUiState,
    private val mainViewModel: MainViewModel
) :
    DisposableEffectResult {
    override fun dispose() {
        state.export?.cancel()
        state.export = null
        state.progress = null
        state.onExport = null
        if (mainViewModel.experiencePlayback === state) mainViewModel.experiencePlayback = null
    }
}
