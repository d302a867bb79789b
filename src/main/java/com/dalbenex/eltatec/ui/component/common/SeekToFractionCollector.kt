/*
 * Drives one SeekableTransitionState toward a fixed Int target by seeking to each emitted progress
 * value.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.core.SeekableTransitionState
import kotlinx.coroutines.flow.FlowCollector

private class SeekToFractionCollector(
    private val transitionState: SeekableTransitionState<Int>,
    private val targetState: Int,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Clamping maps -0.2 to 0f and 1.5 to 1f.
        transitionState.seekTo(value.coerceIn(0f, 1f), targetState)
    }
}
