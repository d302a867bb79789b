/*
 * Runs about once a second on its handler thread while its window is the monitor's observed
 * window, measuring CPU, memory, GC and frame metrics and publishing one DebugPerformanceSnapshot
 * per run. The first run only records baselines. Each later run diffs counters against the last
 * published run, then copies the shared frame samples under the monitor lock and then the sample
 * lock. It builds global and blur-replace metrics, reusing the previous snapshot's metrics for a
 * side that got no new samples. The loop ends once the observed window changes, because a run then
 * returns without posting itself again.
 */
package com.dalbenex.eltatec.ui.component.debug

import android.os.Debug
import android.os.Handler
import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.view.Window
import java.io.File

internal class DebugPerformanceSampler(
    private val window: Window,
    private val handler: Handler,
    private val lock: Any,
    private val globalSamples: ArrayList<DebugFrameSample>,
    private val blurSamples: ArrayList<DebugFrameSample>,
) : Runnable {
    /**
     * These baselines change only when a run publishes, so each delta spans back to the last
     * published run.
     */
    var initialized = false
    var previousWallTime = 0L
    var previousProcessCpu = 0L
    var previousMainThreadCpu = 0L
    var previousGcCount = 0L

    override fun run() {
        // A stale run after reset or a new start returns without reposting, which ends this
        // sampler's loop.
        if (DebugPerformanceMonitor.observedWindow !== window) return

        val currentSampleMillis = SystemClock.elapsedRealtime()
        val currentProcessCpuTimeMillis = Process.getElapsedCpuTime()
        // Reads the stat file of the thread whose id equals the process id, the main thread. After
        // ") " the list starts at stat field 3, so indexes 11 and 12 are utime and stime, both in
        // clock ticks. Example: 250 ticks at 100 ticks per second gives 2500 ms. Any failure
        // yields 0.
        val currentMainThreadCpuTimeMillis = runCatching {
            val stat = File("/proc/self/task/${Process.myPid()}/stat").readText()
            val commandStart = stat.indexOf(')') + 2
            val fields = stat.substring(commandStart).split(' ')
            (fields[11].toLong() + fields[12].toLong()) * 1000L /
                Os.sysconf(OsConstants._SC_CLK_TCK).coerceAtLeast(1L)
        }.getOrDefault(0L)
        // A missing or unparsable value gives 0, and the delta below is clamped at 0.
        val currentGcCount = runCatching {
            android.os.Debug.getRuntimeStat("art.gc.gc-count")?.toLongOrNull() ?: 0L
        }.getOrDefault(0L)

        // There is nothing to diff against yet, so this run only stores the baselines and
        // reschedules.
        if (!initialized) {
            initialized = true
            previousWallTime = currentSampleMillis
            previousProcessCpu = currentProcessCpuTimeMillis
            previousMainThreadCpu = currentMainThreadCpuTimeMillis
            previousGcCount = currentGcCount
            handler.postDelayed(this, 1_000L)
            return
        }

        // Clamped to at least 1 ms so the CPU percentages never divide by zero.
        val elapsedMillis = (currentSampleMillis - previousWallTime).coerceAtLeast(1L)
        // Falls back to 60 Hz when the view has no display or the reported rate is not positive.
        val refreshRateHz = window.decorView
            .display
            ?.refreshRate
            ?.takeIf { it > 0f }
            ?: 60f
        val sampledAtElapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        // Takes the highest rate among the modes with the current physical resolution, or the
        // current rate if none qualifies.
        val maxRefreshRateHz = window.decorView.display
            ?.let { display ->
                val currentMode = display.mode
                display.supportedModes
                    .asSequence()
                    .filter {
                        it.physicalWidth == currentMode.physicalWidth &&
                            it.physicalHeight == currentMode.physicalHeight
                    }
                    .maxOfOrNull { it.refreshRate }
                    ?.takeIf { it > 0f }
            }
            ?: refreshRateHz
        // The blur samples tagged with the chosen session id are moved out of the shared list, and
        // that session window is dropped from the monitor, so those frames are reported once.
        // Global samples are only copied here, not removed.
        val sampleWindow = synchronized(DebugPerformanceMonitor.lock) {
            val activeSessionId = findLatestSessionId(
                sessions = DebugPerformanceMonitor.animationSessionWindows,
                nowNanos = System.nanoTime()
            )
            synchronized(lock) {
                val global = globalSamples.toList()
                val blur = if (activeSessionId == null) {
                    emptyList()
                } else {
                    val matchingSamples = blurSamples.filter { it.animationSessionId == activeSessionId }
                    blurSamples.removeAll { it.animationSessionId == activeSessionId }
                    matchingSamples
                }
                DebugPerformanceMonitor.DebugSampleWindow(global, blur)
            }.also {
                if (activeSessionId != null) {
                    DebugPerformanceMonitor.animationSessionWindows.removeAll { session -> session.id == activeSessionId }
                }
            }
        }

        // The same samples with animationSessionId set to 0 and every other field kept, used only
        // for the global cadence.
        val globalForCadence = sampleWindow.globalSamples.map {
            DebugFrameSample(
                totalDurationNanos = it.totalDurationNanos,
                intendedVsyncTimestampNanos = it.intendedVsyncTimestampNanos,
                gpuDurationNanos = it.gpuDurationNanos,
                droppedFrameMetricsCount = it.droppedFrameMetricsCount,
                refreshRateHz = it.refreshRateHz,
                capturedAtElapsedRealtimeNanos = it.capturedAtElapsedRealtimeNanos,
                animationSessionId = 0L,
                animationDurationNanos = it.animationDurationNanos,
                layoutMeasureDurationNanos = it.layoutMeasureDurationNanos,
                drawDurationNanos = it.drawDurationNanos,
                syncDurationNanos = it.syncDurationNanos,
                commandIssueDurationNanos = it.commandIssueDurationNanos,
                unknownDelayDurationNanos = it.unknownDelayDurationNanos
            )
        }
        val globalCadence = computeCadence(
            samples = globalForCadence,
            fallbackRefreshHz = refreshRateHz
        )
        val blurCadence = computeCadence(sampleWindow.blurReplaceSamples, refreshRateHz)
        val memoryInfo = Debug.MemoryInfo().also(Debug::getMemoryInfo)
        val runtime = Runtime.getRuntime()
        // Supplies the metrics for a side that received no samples in this window.
        val previousSnapshot = DebugPerformanceMonitor.snapshot.value
        val globalFrameMetrics = sampleWindow.globalSamples
            .takeIf(List<DebugFrameSample>::isNotEmpty)
            ?.let { globalSamples ->
                DebugPerformanceMonitor.computeFrameMetrics(
                    samples = globalSamples,
                    renderedFps = globalCadence.activeFps,
                    defaultRefreshRateHz = refreshRateHz,
                    nowElapsedRealtimeNanos = sampledAtElapsedRealtimeNanos,
                    cadence = globalCadence
                )
            } ?: DebugPerformanceMonitor.withElapsedSinceLastSample(
                metrics = previousSnapshot.globalFrames,
                nowElapsedRealtimeNanos = sampledAtElapsedRealtimeNanos
            )
        val blurFrameMetrics = sampleWindow.blurReplaceSamples
            .takeIf(List<DebugFrameSample>::isNotEmpty)
            ?.let { blurSamples ->
                DebugPerformanceMonitor.computeFrameMetrics(
                    samples = blurSamples,
                    renderedFps = blurCadence.activeFps,
                    defaultRefreshRateHz = refreshRateHz,
                    nowElapsedRealtimeNanos = sampledAtElapsedRealtimeNanos,
                    cadence = blurCadence
                )
            } ?: DebugPerformanceMonitor.withElapsedSinceLastSample(
                metrics = previousSnapshot.blurReplaceFrames,
                nowElapsedRealtimeNanos = sampledAtElapsedRealtimeNanos
            )

        // Checked again because reset or a new start may have happened while this run was
        // sampling. A stale run neither publishes nor reposts.
        if (DebugPerformanceMonitor.observedWindow === window) {
            // CPU share is the CPU time used over wall time: 450 ms of process CPU over 1000 ms
            // gives 45%. totalPss is reported in kilobytes, so dividing by 1024 gives megabytes.
            val nextSnapshot = DebugPerformanceSnapshot(
                refreshRateHz = refreshRateHz,
                maxSupportedRefreshRateHz = maxRefreshRateHz,
                globalFrames = globalFrameMetrics,
                blurReplaceFrames = blurFrameMetrics,
                processCpuPercent = (
                        (currentProcessCpuTimeMillis - previousProcessCpu)
                            .coerceAtLeast(0L) * 100f
                        ) / elapsedMillis,
                mainThreadCpuPercent = (
                        (currentMainThreadCpuTimeMillis - previousMainThreadCpu)
                            .coerceAtLeast(0L) * 100f
                        ) / elapsedMillis,
                totalPssMegabytes = memoryInfo.totalPss / 1024f,
                javaHeapMegabytes = (runtime.totalMemory() - runtime.freeMemory()) / (1024f * 1024f),
                nativeHeapMegabytes = android.os.Debug.getNativeHeapAllocatedSize() / (1024f * 1024f),
                gcCountDelta = (currentGcCount - previousGcCount).coerceAtLeast(0L)
            )
            DebugPerformanceMonitor.snapshotState.value = nextSnapshot
            // Baselines advance only after a publish, just before the next run is posted.
            previousWallTime = currentSampleMillis
            previousProcessCpu = currentProcessCpuTimeMillis
            previousMainThreadCpu = currentMainThreadCpuTimeMillis
            previousGcCount = currentGcCount
            handler.postDelayed(this, 1_000L)
        }
    }
}
