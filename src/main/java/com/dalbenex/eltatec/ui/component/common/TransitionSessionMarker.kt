/*
 * Forwards each emitted Boolean to the debug performance monitor as the active flag for a fixed
 * session id and label.
 */
package com.dalbenex.eltatec.ui.component.common

import com.dalbenex.eltatec.ui.component.debug.DebugPerformanceMonitor
import kotlinx.coroutines.flow.FlowCollector

internal class TransitionSessionMarker(
    private val sessionId: Long,
    private val label: String,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        DebugPerformanceMonitor.markAnimationSession(sessionId, label, value)
    }
}
