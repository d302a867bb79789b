package com.dalbenex.eltatec.ui.component.debug

/**
 * 프레임 sample 목록에서 계산한 프레임 페이스 측정값의 묶음.
 */
internal data class DebugFrameCadence(
    val activeFps: Float = 0f,
    val sampledFrameCount: Int = 0,
    val activeWindowMillis: Float = 0f,
    val p95FrameIntervalMillis: Float = 0f,
    val missedVsyncCount: Int = 0,
)
