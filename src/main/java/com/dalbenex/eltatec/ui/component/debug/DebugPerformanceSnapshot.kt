/*
 * Combined debug readout: refresh rates, global and blur-replace frame summaries, CPU percentages,
 * memory in megabytes and a GC count delta; every number defaults to zero and each nested summary
 * to an empty snapshot.
 */
package com.dalbenex.eltatec.ui.component.debug

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class DebugPerformanceSnapshot(
    val refreshRateHz: Float = 0f,
    val maxSupportedRefreshRateHz: Float = 0f,
    val globalFrames: DebugFrameMetricsSnapshot = DebugFrameMetricsSnapshot(),
    val blurReplaceFrames: DebugFrameMetricsSnapshot = DebugFrameMetricsSnapshot(),
    val processCpuPercent: Float = 0f,
    val mainThreadCpuPercent: Float = 0f,
    val totalPssMegabytes: Float = 0f,
    val javaHeapMegabytes: Float = 0f,
    val nativeHeapMegabytes: Float = 0f,
    val gcCountDelta: Long = 0L,
)
