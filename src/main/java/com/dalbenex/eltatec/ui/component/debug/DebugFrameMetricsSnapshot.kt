/*
 * Immutable summary of frame timing for one window of frames: rendered rate, refresh-rate and
 * frame-budget ranges, percentile frame and GPU times, per-stage p95 times and counts of slow or
 * dropped frames. Every field defaults to zero or false, except frameMetricsWindowComplete, which
 * defaults to true, so a no-argument instance stands for an empty, complete window.
 */
package com.dalbenex.eltatec.ui.component.debug

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Counts are Int or Long, times named Millis are milliseconds as Float, and refresh rates are
 * hertz.
 */
@StabilityInferred(parameters = 1)
data class DebugFrameMetricsSnapshot(
    val renderedFps: Float = 0f,
    val sampledFrameCount: Int = 0,
    val activeFrameWindowMillis: Float = 0f,
    val sampledMinRefreshRateHz: Float = 0f,
    val sampledMaxRefreshRateHz: Float = 0f,
    val latestSampleElapsedRealtimeNanos: Long = 0L,
    val sampleAgeMillis: Float = 0f,
    val minFrameBudgetMillis: Float = 0f,
    val maxFrameBudgetMillis: Float = 0f,
    val p95FrameIntervalMillis: Float = 0f,
    val missedVsyncCount: Int = 0,
    val averageFrameMillis: Float = 0f,
    val p50FrameMillis: Float = 0f,
    val p90FrameMillis: Float = 0f,
    val p95FrameMillis: Float = 0f,
    val p99FrameMillis: Float = 0f,
    val worstFrameMillis: Float = 0f,
    val overBudgetCount: Int = 0,
    val overDoubleBudgetCount: Int = 0,
    val overBudgetRate: Float = 0f,
    val droppedFrameMetricsCount: Long = 0L,
    val frameMetricsWindowComplete: Boolean = true,
    val gpuMetricsAvailable: Boolean = false,
    val averageGpuMillis: Float = 0f,
    val p95GpuMillis: Float = 0f,
    val p95AnimationMillis: Float = 0f,
    val p95LayoutMeasureMillis: Float = 0f,
    val p95DrawMillis: Float = 0f,
    val p95SyncMillis: Float = 0f,
    val p95CommandIssueMillis: Float = 0f,
    val p95UnknownDelayMillis: Float = 0f,
)
