/*
 * Seeks each page's transition to every emitted fraction, toward that page's own target.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.EnterExitState
import kotlinx.coroutines.flow.FlowCollector

private class KeptPageSeekCollector(
    private val pages: List<KeptPage<*>>,
    private val targets: Map<KeptPage<*>, EnterExitState>,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Fractions are clamped, so 1.4 seeks to 1f; a page missing from targets throws.
        pages.forEach { page ->
            page.transitionState.seekTo(value.coerceIn(0f, 1f), targets.getValue(page))
        }
    }
}
