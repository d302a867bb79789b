/*
 * Composable block on MainActivity that calls SecurityDialogs first and DebugPerformanceOverlay
 * second.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.debug.DebugPerformanceOverlay

private val mainActivityShowSecurityGate1: @Composable MainActivity.() -> Unit = {
    // E. 보안 / 개발도구 / 성능 모니터링
    SecurityDialogs()
    DebugPerformanceOverlay()
}
