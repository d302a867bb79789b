/*
 * Measures how tall each square post will render, without showing it, by precomposing the post in
 * a shared SubcomposeLayoutState and premeasuring it at a fixed width. measureRun drives this on
 * the view's handler in time-sliced runs. Each run measures items until its nanosecond budget is
 * spent, then posts itself again, and finally resumes the caller with the heights it collected.
 * density starts at 1 until publishRootFrame supplies the root's value, and it converts widths to
 * pixels and heights back to dp.
 */
package com.eltatec.ui.component.main.screen

import android.view.View
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import com.dalbenex.eltatec.utils.DynamicLayoutContent
import com.dalbenex.eltatec.utils.DynamicLayoutPresentation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine

internal class SquarePostMeasurer {
    val state = SubcomposeLayoutState()
    var density: Density = Density(1f)
    /**
     * Incremented on every measure call, so no two precompositions share a slot id.
     */
    private var nextSlotId: Long = 0L

    /** Measurements from now on convert with the root's [density]. */
    fun publishRootFrame(density: Density) {
        this.density = density
    }

    suspend fun measureRun(
        view: View,
        inputs: List<SquareMeasurementInput>,
        maxCount: Int,
        budgetNanos: Long,
        hasSpace: () -> Boolean
    ): List<Float> = suspendCancellableCoroutine { continuation ->
        val heights = mutableListOf<Float>()
        val handler = view.handler
        // A view with no handler gets an empty list at once, and nothing is measured.
        if (handler == null) {
            continuation.resume(heights)
            return@suspendCancellableCoroutine
        }
        lateinit var runnable: Runnable
        runnable = Runnable {
            // Stops a slice that was already queued when the continuation completed or was
            // cancelled.
            if (continuation.isCompleted) return@Runnable
            val start = System.nanoTime()
            // Measures items until the time budget runs out, then yields back to the looper.
            while (true) {
                val height = try {
                    // A null here ends the run: the limit was reached, hasSpace returned false, or
                    // measure found no placeables.
                    if (heights.size < minOf(maxCount, inputs.size) && hasSpace()) measure(inputs[heights.size]) else null
                } catch (error: Throwable) {
                    // A throw from hasSpace or measure ends the whole run with that exception, and
                    // heights already measured are dropped.
                    continuation.resumeWithException(error)
                    return@Runnable
                }
                if (height != null) heights += height
                val limit = minOf(maxCount, inputs.size)
                // The budget is checked after each item, so a slice can overrun it by one item.
                // With a 4 ms budget and 1.5 ms per item, items finish at 1.5, 3.0 and 4.5 ms, so
                // three items are measured per slice.
                if (height != null && heights.size < limit && System.nanoTime() - start < budgetNanos) {
                    continue
                }
                // Only a spent budget with items left reposts; every other exit resumes with the
                // current list.
                if (height != null && heights.size < limit) {
                    handler.post(runnable)
                } else {
                    continuation.resume(heights)
                }
                return@Runnable
            }
        }
        handler.post(runnable)
        // Removes a queued slice if the caller cancels.
        continuation.invokeOnCancellation { handler.removeCallbacks(runnable) }
    }

    private fun measure(input: SquareMeasurementInput): Float? {
        val content = input.content
        // Stays -1 unless the measure policy actually runs during premeasure.
        var result = -1
        val slotId = nextSlotId++
        val subcomposition = state.precompose(slotId) {
            Layout(
                content = {
                    val layout = content.dynamicLayout
                    if (layout != null) {
                        DynamicLayoutContent(
                            layout,
                            Modifier,
                            fixedWidth = input.width,
                            nickname = content.nickname,
                            presentation = DynamicLayoutPresentation.Measurement
                        )
                    } else {
                        SquarePlainText(
                            text = buildSquareLabel(
                                label = content.textContent,
                                time = content.contentTime,
                                h3Cell = content.h3Cell
                            ),
                            presenceHint = content.bodyType == "voice" && !content.textContent.isNullOrBlank()
                        )
                    }
                },
                modifier = Modifier,
                measurePolicy = object : MeasurePolicy {
                    override fun MeasureScope.measure(
                        measurables: List<Measurable>,
                        constraints: Constraints
                    ): MeasureResult {
                        // Records the tallest child height in pixels; the layout itself is 0×0
                        // because only this number is read.
                        result = measurables.maxOfOrNull { it.measure(constraints).height } ?: 0
                        return layout(0, 0) {}
                    }
                }
            )
        }
        try {
            // The finally block disposes the subcomposition even on this early return.
            if (subcomposition.placeablesCount == 0) return null
            // input.width is in dp, so width 180 at density 2.5 becomes 450 px, and never less
            // than 1 px.
            val width = (input.width.toFloat() * density.density).roundToInt().coerceAtLeast(1)
            subcomposition.premeasure(0, Constraints.fixedWidth(width))
        } finally {
            subcomposition.dispose()
        }
        if (result < 0) return null
        // Converts pixels back to dp, so 900 px at density 2.5 gives 360.
        return result.toFloat() / density.density
    }
}
