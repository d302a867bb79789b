package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.DisposableEffectResult
import com.dalbenex.eltatec.ui.component.debug.DebugPerformanceMonitor

// 전환 도중 떨어져도 "전환 중" 표시가 켜진 상태로 남지 않게 한다.
internal class TransitionSessionDisposable(
    private val sessionId: Long,
    private val label: String,
) : DisposableEffectResult {
    /**
     * This runs when leaving composition and always sends active = false for this sessionId and
     * label.
     */
    override fun dispose() {
        DebugPerformanceMonitor.markAnimationSession(sessionId, label, active = false)
    }
}
