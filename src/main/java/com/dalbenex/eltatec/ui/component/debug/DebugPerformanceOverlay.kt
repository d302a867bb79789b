/*
 * Draws a floating, draggable and collapsible panel of live performance numbers from
 * DebugPerformanceMonitor while DebugPerformanceOverlayController.visible is true. The main
 * composable starts the monitor on the hosting activity's window, reads its snapshot as state and
 * lays it out through the section helpers. Those helpers choose between a single-value and a range
 * label, and DebugMetricText gives every line the same small monospace style. The popup offset is
 * kept inside the screen minus the measured panel size, both while dragging and whenever those
 * bounds change.
 */
package com.dalbenex.eltatec.ui.component.debug

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.dalbenex.eltatec.R
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Recomposes on every new monitor snapshot; all placement state lives here, and the monitor runs
 * only while this composable stays past the early returns.
 */
@Composable
fun DebugPerformanceOverlay() {
    val visible by DebugPerformanceOverlayController.visible.collectAsState()
    // Returning before the remembered state and effects drops them while hidden, so on showing
    // again the panel starts expanded at the top-left, and the DisposableEffect below runs its
    // disposal.
    if (!visible) return

    // If no Activity is found by unwrapping the context, nothing is drawn and the monitor is never
    // started.
    val activity = LocalContext.current.findActivity() ?: return
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val snapshot by DebugPerformanceMonitor.snapshot.collectAsState()
    var expanded by remember { mutableStateOf(true) }
    var popupOffset by remember { mutableStateOf(IntOffset.Zero) }
    var popupSize by remember { mutableStateOf(IntSize.Zero) }
    // popupSize starts at zero, so until the first measurement the bounds are the full screen;
    // e.g. a 1080 px wide screen with a 400 px panel gives maxOffsetX 680.
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.roundToPx() }
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.roundToPx() }
    // coerceAtLeast(0) keeps the range non-empty when the panel is larger than the screen, since
    // coerceIn throws if max is below min.
    val maxOffsetX = (screenWidthPx - popupSize.width).coerceAtLeast(0)
    val maxOffsetY = (screenHeightPx - popupSize.height).coerceAtLeast(0)

    // Re-clamps the stored offset whenever the bounds change, such as on rotation or when
    // expanding enlarges the panel, so it cannot stay partly off-screen.
    LaunchedEffect(maxOffsetX, maxOffsetY) {
        popupOffset = IntOffset(
            x = popupOffset.x.coerceIn(0, maxOffsetX),
            y = popupOffset.y.coerceIn(0, maxOffsetY),
        )
    }

    // Keyed on the window, so a different window disposes the old run and starts the monitor
    // again.
    DisposableEffect(activity.window) {
        DebugPerformanceMonitor.start(activity.window)
        onDispose {
            val window = activity.window
            // The reset happens only if the monitor still observes this window, so a run already
            // started on another window is left alone; the check and the reset run as one step
            // under the monitor object's lock.
            synchronized(DebugPerformanceMonitor) {
                if (DebugPerformanceMonitor.observedWindow === window) {
                    DebugPerformanceMonitor.reset()
                }
            }
        }
    }

    // Non-focusable so it does not take key focus from the activity, and unclipped so its
    // placement is not adjusted to the window bounds.
    Popup(
        alignment = Alignment.TopStart,
        offset = popupOffset,
        properties = PopupProperties(
            focusable = false,
            clippingEnabled = false,
        )
    ) {
        // onSizeChanged sits inside the status-bar inset and 6 dp padding, so popupSize is
        // measured without them.
        Surface(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(6.dp)
                .onSizeChanged { popupSize = it }
                .pointerInput(maxOffsetX, maxOffsetY) {
                    // Each drag delta is rounded and added, then clamped; e.g. x 670 plus a 25.4
                    // px drag gives 695, held at 680.
                    detectDragGestures { _, dragAmount ->
                        popupOffset = IntOffset(
                            x = (popupOffset.x + dragAmount.x.roundToInt()).coerceIn(0, maxOffsetX),
                            y = (popupOffset.y + dragAmount.y.roundToInt()).coerceIn(0, maxOffsetY),
                        )
                    }
                },
            color = Color.Black.copy(alpha = 0.82f),
            contentColor = Color.White,
            shape = RoundedCornerShape(6.dp),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 7.dp, vertical = 5.dp),
            ) {
                // Refresh, frame-rate and CPU line, shown even when collapsed.
                DebugMetricText(
                    stringResource(
                        R.string.debug_performance_cpu_refresh,
                        snapshot.refreshRateHz,
                        snapshot.maxSupportedRefreshRateHz,
                        snapshot.globalFrames.renderedFps,
                        snapshot.processCpuPercent,
                        snapshot.mainThreadCpuPercent
                    )
                )

                // The expanded view repeats the same three rows for the global frames and for the
                // blur-replace frames.
                if (expanded) {
                    DebugFrameSectionHeader(snapshot.globalFrames, R.string.debug_performance_recent_frames)
                    DebugFrameCadenceRow(snapshot.globalFrames)
                    DebugCompactFrameMetricsRows(snapshot.globalFrames)

                    DebugFrameSectionHeader(snapshot.blurReplaceFrames, R.string.debug_performance_blur_replace)
                    DebugFrameCadenceRow(snapshot.blurReplaceFrames)
                    DebugCompactFrameMetricsRows(snapshot.blurReplaceFrames)

                    // Dropped-metrics line appears only when either counter is positive.
                    if (
                        snapshot.globalFrames.droppedFrameMetricsCount > 0L ||
                        snapshot.blurReplaceFrames.droppedFrameMetricsCount > 0L
                    ) {
                        DebugMetricText(
                            stringResource(
                                R.string.debug_performance_dropped_metrics,
                                snapshot.globalFrames.droppedFrameMetricsCount,
                                snapshot.blurReplaceFrames.droppedFrameMetricsCount
                            )
                        )
                    }

                    DebugMetricText(
                        stringResource(
                            R.string.debug_performance_memory,
                            snapshot.totalPssMegabytes,
                            snapshot.javaHeapMegabytes,
                            snapshot.nativeHeapMegabytes,
                            snapshot.gcCountDelta
                        )
                    )
                }

                // The last line is the toggle; its text names the action a tap will take.
                DebugMetricText(
                    stringResource(
                        if (expanded) R.string.debug_performance_collapse else R.string.debug_performance_expand
                    ),
                    modifier = Modifier.clickable { expanded = !expanded }
                )
            }
        }
    }
}

@Composable
internal fun DebugFrameSectionHeader(
    snapshot: DebugFrameMetricsSnapshot,
    @StringRes titleRes: Int,
) {
    // Rates within 0.5 Hz are shown as one value: 59.8 and 60.1 print the max, while 60 and 120
    // print a range.
    val refreshLabel = if (
        abs(snapshot.sampledMaxRefreshRateHz - snapshot.sampledMinRefreshRateHz) < 0.5f
    ) {
        stringResource(
            R.string.debug_performance_refresh_value,
            snapshot.sampledMaxRefreshRateHz
        )
    } else {
        stringResource(
            R.string.debug_performance_refresh_range,
            snapshot.sampledMinRefreshRateHz,
            snapshot.sampledMaxRefreshRateHz
        )
    }
    // sampleAgeMillis is turned into seconds, e.g. 2500 becomes 2.5.
    DebugMetricText(
        stringResource(
            titleRes,
            snapshot.sampledFrameCount,
            snapshot.activeFrameWindowMillis,
            refreshLabel,
            snapshot.sampleAgeMillis / 1000f
        )
    )
}

/**
 * One line with rendered fps, p95 interval between frames and the missed vsync count.
 */
@Composable
fun DebugFrameCadenceRow(snapshot: DebugFrameMetricsSnapshot) {
    DebugMetricText(
        stringResource(
            R.string.debug_performance_frame_cadence,
            snapshot.renderedFps,
            snapshot.p95FrameIntervalMillis,
            snapshot.missedVsyncCount
        )
    )
}

@Composable
fun DebugCompactFrameMetricsRows(snapshot: DebugFrameMetricsSnapshot) {
    // Budgets within 0.05 ms count as one value, so a steady 16.67 ms prints once, while mixed
    // 8.33 and 16.67 ms budgets print as a range.
    val budgetLabel =
        if (abs(snapshot.maxFrameBudgetMillis - snapshot.minFrameBudgetMillis) < 0.05f) {
            stringResource(
                R.string.debug_performance_frame_budget_value,
                snapshot.maxFrameBudgetMillis
            )
        } else {
            stringResource(
                R.string.debug_performance_frame_budget_range,
                snapshot.minFrameBudgetMillis,
                snapshot.maxFrameBudgetMillis
            )
        }
    DebugMetricText(
        stringResource(
            R.string.debug_performance_frame_times,
            budgetLabel,
            snapshot.p95FrameMillis,
            snapshot.p99FrameMillis,
            snapshot.worstFrameMillis
        )
    )
    // Over-budget count out of sampled frames with its rate; the p95 GPU time is added only when
    // GPU metrics are available.
    DebugMetricText(
        if (snapshot.gpuMetricsAvailable) {
            stringResource(
                R.string.debug_performance_missed_vsyncs_gpu,
                snapshot.overBudgetCount,
                snapshot.sampledFrameCount,
                snapshot.overBudgetRate,
                snapshot.p95GpuMillis
            )
        } else {
            stringResource(
                R.string.debug_performance_missed_vsyncs,
                snapshot.overBudgetCount,
                snapshot.sampledFrameCount,
                snapshot.overBudgetRate
            )
        }
    )
    // p95 split by stage: animation, layout and measure, and draw.
    DebugMetricText(
        stringResource(
            R.string.debug_performance_stage_p95,
            snapshot.p95AnimationMillis,
            snapshot.p95LayoutMeasureMillis,
            snapshot.p95DrawMillis
        )
    )
    // p95 for sync, command issue and unknown delay.
    DebugMetricText(
        stringResource(
            R.string.debug_performance_pipeline_p95,
            snapshot.p95SyncMillis,
            snapshot.p95CommandIssueMillis,
            snapshot.p95UnknownDelayMillis
        )
    )
}

/**
 * White 9 sp monospace text on an 11 sp line height keeps the numbers in columns on the dark
 * panel.
 */
@Composable
fun DebugMetricText(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = Color.White,
        style = MaterialTheme.typography.labelSmall.copy(
            fontSize = 9.sp,
            lineHeight = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
    )
}

/**
 * Follows baseContext through nested ContextWrappers until it reaches an Activity; a context that
 * is neither yields null.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
