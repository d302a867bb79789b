/*
 * Collects scroll-in-progress flags from a scroll state. Each time scrolling stops, it decides
 * whether the composer is showing publication settings, tells the model, and animates to the
 * matching end of the scroll range.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState

import com.dalbenex.eltatec.ui.component.main.MainViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollToPublicationSettingsCollector<T>(
    private val scrollState: ScrollState,
    private val model: MainViewModel,
    private val indexState: MutableIntState
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Once scrolling stops, snap to whichever half of the content is closer.
        if (!(value as Boolean) && scrollState.maxValue != Int.MAX_VALUE) {
            // Example: with max 1000, value 600 and index 1 this is settings and the view scrolls
            // to 1000; with value 400 or index 0 it scrolls to 0.
            val inSettings = indexState.intValue > 0 && scrollState.value > scrollState.maxValue / 2
            model.setComposerInPublicationSettings(inSettings)
            val target = if (inSettings) scrollState.maxValue else 0
            if (scrollState.value != target) scrollState.animateScrollTo(target)
        }
    }
}
