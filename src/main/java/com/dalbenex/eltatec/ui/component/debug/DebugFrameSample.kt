/*
 * Raw timing record for one frame, with durations and timestamps in nanoseconds plus refresh rate,
 * animation session id and dropped-metrics count; no field has a default, so every value must be
 * supplied.
 */
package com.dalbenex.eltatec.ui.component.debug

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class DebugFrameSample(
    val totalDurationNanos: Long,
    val intendedVsyncTimestampNanos: Long,
    val gpuDurationNanos: Long,
    val droppedFrameMetricsCount: Long,
    val refreshRateHz: Float,
    val capturedAtElapsedRealtimeNanos: Long,
    val animationSessionId: Long,
    val animationDurationNanos: Long,
    val layoutMeasureDurationNanos: Long,
    val drawDurationNanos: Long,
    val syncDurationNanos: Long,
    val commandIssueDurationNanos: Long,
    val unknownDelayDurationNanos: Long,
)
