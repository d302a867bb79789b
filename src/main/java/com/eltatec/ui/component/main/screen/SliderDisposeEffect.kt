package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * Passes false to the current callback when the effect is disposed.
 */
class SliderDisposeEffect(

    private val callback: State<(Boolean) -> Unit>,

) : DisposableEffectResult {
    /**
     * Reads the latest callback at disposal, so a replaced lambda still receives false.
     */
    override fun dispose() = callback.value(false)
}
