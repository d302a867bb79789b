/*
 * Records one DebugFrameSample for each frame the platform's frame metrics callback reports for a
 * window, into rolling buffers shared with the owner. onFrameMetricsAvailable reads every duration
 * outside any lock. It then tags the frame with an animation session under
 * DebugPerformanceMonitor.lock, and under the constructor's lock appends it to samples and, if
 * tagged, to jankSamples. lastTimestamp is owned outside this class and carries the previous
 * frame's intended vsync from one callback to the next. The two locks are nested monitor-first, so
 * other code taking both must use that order.
 */
package com.dalbenex.eltatec.ui.component.debug

import android.os.Build
import android.os.SystemClock
import android.view.FrameMetrics
import android.view.Window
import java.util.ArrayList
import kotlin.jvm.internal.Ref

class FrameMetricsListener(
    private val window: Window,
    private val lock: Any,
    private val lastTimestamp: Ref.LongRef,
    private val samples: ArrayList<DebugFrameSample>,
    private val jankSamples: ArrayList<DebugFrameSample>,
) : Window.OnFrameMetricsAvailableListener {
    override fun onFrameMetricsAvailable(
        window: Window,
        frameMetrics: FrameMetrics,
        dropCountSinceLastInvocation: Int,
    ) {
        // The constructor's window, not the callback argument, is the one later compared with the
        // monitor's current window.
        val observedWindow = this.window

        val total = frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION)
        // A frame with no total duration is dropped before any lock is taken.
        if (total <= 0L) return

        val intendedVsync = frameMetrics.getMetric(FrameMetrics.INTENDED_VSYNC_TIMESTAMP)
        // Zero means the display is unknown or reported a nonpositive rate; the stall check below
        // then assumes 60 Hz.
        val refreshRate = observedWindow.decorView.display
            ?.refreshRate
            ?.takeIf { it > 0f }
            ?: 0f
        // GPU_DURATION exists only from API 31, so -1 marks it as unavailable on older devices.
        val gpuNanos =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                frameMetrics.getMetric(FrameMetrics.GPU_DURATION)
            } else {
                -1L
            }
        val capturedAtNanos = SystemClock.elapsedRealtimeNanos()
        val animation = frameMetrics.getMetric(FrameMetrics.ANIMATION_DURATION)
        val layoutMeasure = frameMetrics.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION)
        val draw = frameMetrics.getMetric(FrameMetrics.DRAW_DURATION)
        val sync = frameMetrics.getMetric(FrameMetrics.SYNC_DURATION)
        val command = frameMetrics.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION)
        val unknownDelay = frameMetrics.getMetric(FrameMetrics.UNKNOWN_DELAY_DURATION)

        synchronized(DebugPerformanceMonitor.lock) {
            // With a valid vsync, the session is looked up by the frame's own time, and zero means
            // no match. Without one, the session active right now is used.
            val matchedSessionId =
                if (intendedVsync > 0L) {
                    findLatestSessionIdOrZero(
                        sessions = DebugPerformanceMonitor.animationSessionWindows,
                        nowNanos = intendedVsync,
                    )
                } else {
                    DebugPerformanceMonitor.activeAnimationSessionId
                }

            val frameSample =
                DebugFrameSample(
                    total,
                    intendedVsync,
                    gpuNanos,
                    dropCountSinceLastInvocation.coerceAtLeast(0).toLong(),
                    refreshRate,
                    capturedAtNanos,
                    matchedSessionId,
                    animation,
                    layoutMeasure,
                    draw,
                    sync,
                    command,
                    unknownDelay,
                )
            // If the monitor has moved to another window, this listener is stale and writes
            // nothing; the return releases both locks.
            synchronized(lock) {
                val window2 = DebugPerformanceMonitor.observedWindow
                if (window2 !== observedWindow) return

                // At 60 Hz the baseline is 16.67 ms. If the previous vsync was at 1.000 s and this
                // one is at 1.500 s, the gap is 500 ms. With a total of 20 ms, 480 ms exceeds 33.3
                // ms, so outside any session the history is cleared and frames from either side of
                // the pause are not mixed.
                if (
                    lastTimestamp.element > 0L &&
                    intendedVsync > lastTimestamp.element
                ) {
                    val gap = intendedVsync - lastTimestamp.element
                    val baseline = 1_000_000_000.0 / (if (refreshRate > 0f) refreshRate.toDouble() else 60.0)
                    val likelyHiddenStall =
                        gap > 100_000_000L &&
                            matchedSessionId <= 0L &&
                            (gap - total) > baseline * 2.0
                    if (likelyHiddenStall) {
                        samples.clear()
                    }
                }
                // Only positive timestamps advance the marker, and the gap test above needs
                // strictly increasing ones.
                if (intendedVsync > 0L) {
                    lastTimestamp.element = intendedVsync
                }

                samples += frameSample
                // Oldest samples are dropped first, so at most 90 remain.
                while (samples.size > 90) {
                    samples.removeAt(0)
                }

                // Only frames tied to an animation session go into jankSamples, which keeps at
                // most 240.
                if (matchedSessionId > 0L) {
                    jankSamples += frameSample
                    while (jankSamples.size > 240) {
                        jankSamples.removeAt(0)
                    }
                }
            }
        }
    }
}
