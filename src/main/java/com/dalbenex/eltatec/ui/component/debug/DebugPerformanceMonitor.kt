/*
 * Collects frame timing for one observed window and turns batches of frame samples into summary
 * metrics, which the sampler publishes through a state flow. start registers a frame-metrics
 * listener on one handler thread and posts a sampler on a second thread. The listener and sampler
 * share two sample lists, guarded by a lock created for each start call. reset detaches both and
 * is run first by start. Animation sessions marked by callers are kept as time windows under
 * `lock`, so the sampler can pick out the frames that belong to one session.
 */
package com.dalbenex.eltatec.ui.component.debug

import android.os.Handler
import android.os.HandlerThread
import android.view.Window
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object DebugPerformanceMonitor {

    /**
     * When a new window pushes the count past this cap, the oldest windows are dropped from the
     * front of the list.
     */
    private const val MaxAnimationSessionWindows = 12

    // A new session window starts this far before the moment it is opened.
    private const val SessionStartLeadNanos = 33_333_334L

    /**
     * The sampler writes here. Readers should use `snapshot`, the read-only view of the same flow.
     */
    val snapshotState = MutableStateFlow(DebugPerformanceSnapshot())
    val snapshot: StateFlow<DebugPerformanceSnapshot> = snapshotState.asStateFlow()
    /**
     * Kept so that reset can remove the exact listener instance that start registered.
     */
    var frameMetricsListener: Window.OnFrameMetricsAvailableListener? = null
    /**
     * Volatile because the sampler thread compares this against its own window to decide whether
     * it is still current, while start and reset write it from whichever thread calls them.
     */
    @Volatile
    var observedWindow: Window? = null
    var frameMetricsThread: HandlerThread? = null
    var samplerThread: HandlerThread? = null
    val idCounter = AtomicLong(0L)
    /**
     * Guards the four session fields below. The sampler takes this lock before the per-start
     * sample lock, so any code that holds both must keep that order.
     */
    val lock = Any()
    /**
     * Incremented once for each session window opened, so window ids rise and are not reused.
     * reset clears the windows but not this counter.
     */
    var lastAnimationSessionId: Long = 0L
    @Volatile
    var activeAnimationSessionId: Long = 0L
    /**
     * Caller session ids that are active now, mapped to their labels. One shared window stays open
     * while any of them remain.
     */
    val activeAnimationSessions = LinkedHashMap<Long, String>()
    /**
     * Ordered oldest first. A window whose endedAtNanos is null is still open.
     */
    val animationSessionWindows = ArrayList<DebugAnimationSessionWindow>()

    /**
     * Summarises one batch. A sample with no positive refresh rate falls back to
     * defaultRefreshRateHz. Frame and GPU times are converted from nanoseconds to sorted
     * milliseconds so that percentile can index them. Example at 60 Hz: the budget is 16.67 ms, so
     * a 20 ms frame is jank, and a 40 ms frame is also severe jank because it exceeds 33.33 ms.
     */
    fun computeFrameMetrics(
        samples: List<DebugFrameSample>,
        renderedFps: Float,
        defaultRefreshRateHz: Float,
        nowElapsedRealtimeNanos: Long,
        cadence: DebugFrameCadence
    ): DebugFrameMetricsSnapshot {
        val frameTimesMillis = samples.map { it.totalDurationNanos / 1_000_000f }.sorted()
        val refreshRatesHz = samples.map { sample ->
            sample.refreshRateHz.takeIf { it > 0f } ?: defaultRefreshRateHz
        }
        val frameBudgetsMillis = refreshRatesHz.map { 1000f / it }
        val gpuTimesMillis = samples
            .map { it.gpuDurationNanos }
            .filter { it > 0L }
            .map { it / 1_000_000f }
            .sorted()
        // Frames longer than one refresh interval.
        val jankFrameCount = samples.count { sample ->
            val refreshRateHz = sample.refreshRateHz.takeIf { it > 0f } ?: defaultRefreshRateHz
            sample.totalDurationNanos / 1_000_000f > 1000f / refreshRateHz
        }
        // Frames longer than two refresh intervals.
        val severeJankFrameCount = samples.count { sample ->
            val refreshRateHz = sample.refreshRateHz.takeIf { it > 0f } ?: defaultRefreshRateHz
            sample.totalDurationNanos / 1_000_000f > 2000f / refreshRateHz
        }
        // Is 0 for an empty batch, which also forces the sample age below to 0. The same guard
        // gives 0 when the clock has not moved past the newest sample.
        val latestSampleElapsedRealtimeNanos = samples.maxOfOrNull { it.capturedAtElapsedRealtimeNanos } ?: 0L
        // Summed over the batch. The flag passed after it is true only when no sample reported any
        // dropped metrics.
        val droppedFrameMetricsCount = samples.sumOf { it.droppedFrameMetricsCount }
        return DebugFrameMetricsSnapshot(
            renderedFps,
            samples.size,
            cadence.activeWindowMillis,
            refreshRatesHz.minOrNull() ?: defaultRefreshRateHz,
            refreshRatesHz.maxOrNull() ?: defaultRefreshRateHz,
            latestSampleElapsedRealtimeNanos,
            if (latestSampleElapsedRealtimeNanos > 0L && nowElapsedRealtimeNanos > latestSampleElapsedRealtimeNanos) {
                (nowElapsedRealtimeNanos - latestSampleElapsedRealtimeNanos) / 1_000_000f
            } else {
                0f
            },
            frameBudgetsMillis.minOrNull() ?: (1000f / defaultRefreshRateHz),
            frameBudgetsMillis.maxOrNull() ?: (1000f / defaultRefreshRateHz),
            cadence.p95FrameIntervalMillis,
            cadence.missedVsyncCount,
            if (frameTimesMillis.isEmpty()) 0f else frameTimesMillis.average().toFloat(),
            percentile(frameTimesMillis, 0.5f),
            percentile(frameTimesMillis, 0.9f),
            percentile(frameTimesMillis, 0.95f),
            percentile(frameTimesMillis, 0.99f),
            frameTimesMillis.lastOrNull() ?: 0f,
            jankFrameCount,
            severeJankFrameCount,
            if (frameTimesMillis.isEmpty()) 0f else jankFrameCount * 100f / frameTimesMillis.size,
            droppedFrameMetricsCount,
            droppedFrameMetricsCount == 0L,
            gpuTimesMillis.isNotEmpty(),
            if (gpuTimesMillis.isEmpty()) 0f else gpuTimesMillis.average().toFloat(),
            percentile(gpuTimesMillis, 0.95f),
            percentile(phaseDurationsMillis(samples) { it.animationDurationNanos }, 0.95f),
            percentile(phaseDurationsMillis(samples) { it.layoutMeasureDurationNanos }, 0.95f),
            percentile(phaseDurationsMillis(samples) { it.drawDurationNanos }, 0.95f),
            percentile(phaseDurationsMillis(samples) { it.syncDurationNanos }, 0.95f),
            percentile(phaseDurationsMillis(samples) { it.commandIssueDurationNanos }, 0.95f),
            percentile(phaseDurationsMillis(samples) { it.unknownDelayDurationNanos }, 0.95f)
        )
    }

    /**
     * Used on a tick that brought no new samples. It keeps the previous metrics and only refreshes
     * sampleAgeMillis, so the age keeps growing. For example, a newest sample at 5.000 s and a
     * current time of 7.500 s give 2500 ms. The metrics are returned unchanged when there was
     * never a sample.
     */
    fun withElapsedSinceLastSample(
        metrics: DebugFrameMetricsSnapshot,
        nowElapsedRealtimeNanos: Long
    ): DebugFrameMetricsSnapshot {
        if (metrics.latestSampleElapsedRealtimeNanos > 0L &&
            nowElapsedRealtimeNanos > metrics.latestSampleElapsedRealtimeNanos
        ) {
            return metrics.copy(
                sampleAgeMillis =
                    (nowElapsedRealtimeNanos - metrics.latestSampleElapsedRealtimeNanos) / 1_000_000f
            )
        }
        return metrics
    }

    // Negative durations are treated as unavailable and skipped.
    private fun phaseDurationsMillis(
        samples: List<DebugFrameSample>,
        selector: (DebugFrameSample) -> Long
    ): List<Float> =
        samples.map(selector).filter { it >= 0L }.map { it / 1_000_000f }.sorted()

    // Expects values sorted in ascending order.
    private fun percentile(sortedValues: List<Float>, fraction: Float): Float {
        if (sortedValues.isEmpty()) return 0f
        // Picks an index by rounding. With 10 values, p50 gives 9 × 0.5 = 4.5, which rounds to
        // index 5. p95 gives 8.55, which rounds to index 9, the largest value. coerceIn keeps the
        // index in bounds.
        return sortedValues[(sortedValues.lastIndex * fraction).roundToInt().coerceIn(sortedValues.indices)]
    }

    /**
     * Overlapping caller sessions share one window: the first active mark opens it and removing
     * the last caller id closes it. Non-positive ids are ignored. New activations are also ignored
     * while the overlay is not visible, but deactivations still go through.
     */
    fun markAnimationSession(sessionId: Long, label: String, active: Boolean) {
        if (sessionId <= 0L) return
        if (active && !DebugPerformanceOverlayController.visibleState.value) return
        synchronized(lock) {
            if (active) {
                val wasEmpty = activeAnimationSessions.isEmpty()
                activeAnimationSessions[sessionId] = label
                if (wasEmpty) {
                    // The window id comes from this counter, not from the caller's id. The sampler
                    // matches the samples' animationSessionId against these window ids.
                    activeAnimationSessionId = ++lastAnimationSessionId
                    animationSessionWindows.add(
                        DebugAnimationSessionWindow(
                            id = activeAnimationSessionId,
                            startedAtNanos = (System.nanoTime() - SessionStartLeadNanos)
                                .coerceAtLeast(0L),
                            endedAtNanos = null
                        )
                    )
                    // Example: opening a 13th window removes the first, keeping 12.
                    while (animationSessionWindows.size > MaxAnimationSessionWindows) {
                        animationSessionWindows.removeAt(0)
                    }
                }
            } else {
                // Removing an absent id changes nothing. If the map was already empty, the open id
                // is 0, no window carries id 0, and so nothing is closed.
                activeAnimationSessions.remove(sessionId)
                if (activeAnimationSessions.isEmpty()) {
                    val sessionId = activeAnimationSessionId
                    // Searches from the newest end. If the sampler has already removed this
                    // window, the loop finds nothing and no window gets an end time.
                    for (index in animationSessionWindows.indices.reversed()) {
                        val window = animationSessionWindows[index]
                        if (window.id == sessionId) {
                            animationSessionWindows[index] = window.copy(
                                endedAtNanos = System.nanoTime()
                            )
                            break
                        }
                    }
                    activeAnimationSessionId = 0L
                }
            }
        }
    }

    /**
     * Observes [window]: its frame metrics arrive on one thread, and the sampler publishes a
     * snapshot about once per second on another. A window already observed is left as it is.
     */
    fun start(window: Window) {
        // Starting again with the same window does nothing. Any other window first tears down the
        // previous observation through reset.
        if (observedWindow === window) return
        reset()
        // A fresh lock and fresh lists for each start, shared only by this listener and this
        // sampler, so objects left from an earlier start never touch them.
        val sampleLock = Any()
        val globalSamples = ArrayList<DebugFrameSample>()
        val blurSamples = ArrayList<DebugFrameSample>()
        val metricsThread = HandlerThread("DebugFrameMetrics").also { it.start() }
        val sampler = HandlerThread("DebugPerformanceSampler").also { it.start() }
        frameMetricsThread = metricsThread
        samplerThread = sampler
        // Set before the sampler is posted, because the sampler returns at once unless this field
        // holds its window.
        observedWindow = window
        val listener = FrameMetricsListener(window, sampleLock, Ref.LongRef(), globalSamples, blurSamples)
        frameMetricsListener = listener
        window.addOnFrameMetricsAvailableListener(listener, Handler(metricsThread.looper))
        val handler = Handler(sampler.looper)
        handler.post(DebugPerformanceSampler(window, handler, sampleLock, globalSamples, blurSamples))
    }

    /**
     * Clears observedWindow first, so a sampler run that checks it afterwards stops without
     * publishing or reposting. The last published snapshot is left in snapshotState.
     */
    fun reset() {
        val window = observedWindow
        val listener = frameMetricsListener
        observedWindow = null
        if (window != null && listener != null) {
            window.removeOnFrameMetricsAvailableListener(listener)
        }
        frameMetricsListener = null

        // quitSafely lets messages already due finish and drops pending delayed ones, so a
        // reposted sampler tick is not delivered.
        frameMetricsThread?.quitSafely()
        frameMetricsThread = null
        samplerThread?.quitSafely()
        samplerThread = null

        synchronized(lock) {
            activeAnimationSessions.clear()
            animationSessionWindows.clear()
            activeAnimationSessionId = 0L
        }
    }

    /**
     * Copies of both sample lists, taken under the locks, so that metrics can be computed after
     * the locks are released.
     */
    data class DebugSampleWindow(
        val globalSamples: List<DebugFrameSample>,
        val blurReplaceSamples: List<DebugFrameSample>
    )
}
