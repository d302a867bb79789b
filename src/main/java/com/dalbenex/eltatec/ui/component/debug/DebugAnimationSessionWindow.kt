package com.dalbenex.eltatec.ui.component.debug

/**
 * 디버그용 애니메이션 세션 구간. [endedAtNanos] 가 null 이면 아직 끝나지 않은 세션.
 */
internal data class DebugAnimationSessionWindow(
    val id: Long,
    val startedAtNanos: Long,
    val endedAtNanos: Long?,
)
