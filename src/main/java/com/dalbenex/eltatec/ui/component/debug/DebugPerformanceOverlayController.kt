/*
 * Process-wide holder for the performance overlay's visibility flag, which starts false.
 */
package com.dalbenex.eltatec.ui.component.debug

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@StabilityInferred(parameters = 0)
object DebugPerformanceOverlayController {
    /**
     * visible is a read-only view of this same flow.
     */
    val visibleState = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = visibleState.asStateFlow()
}
