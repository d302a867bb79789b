package com.dalbenex.eltatec.ui.component.common.barista

import kotlin.math.max
import kotlin.math.min

// 센터 라벨 메트릭: 좌·우 여백과 간격을 뺀 영역 안에서 라벨을 가운데에 둔다.
internal data class BaristaCenterMetrics(
    val width: Float,
    val leading: Float,
    val trailing: Float,
    val gap: Float
) {
    val freeWidth: Float
        get() = end - start

    // 라벨이 가용 영역을 벗어나지 않도록 화면 중앙 기준 가로 이동량을 구한다.
    fun centerOffset(labelWidth: Float): Float {
        val centerX = width / 2f
        val halfWidth = labelWidth / 2f
        val min = start + halfWidth
        val max = end - halfWidth
        // If the label overflows, the clamp collapses to start + half, pinning the left edge at
        // start.
        val floor = max(min, max)
        return min(max(centerX, min), floor) - centerX
    }

    private val start: Float
        get() = leading + gap

    /**
     * Never below start, so freeWidth is never negative.
     */
    private val end: Float
        get() = max(start, width - trailing - gap)
}
