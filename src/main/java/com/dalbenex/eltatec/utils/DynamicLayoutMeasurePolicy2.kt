/*
 * Measures a dynamic layout through subcomposition: it picks a width, takes the content height
 * from the cached value or measures it in a separate "height" slot, then measures and places the
 * visible content at the origin. The height is kept in dp and sent to the caller through a
 * callback launched on the given coroutine scope. The one-element lastMeasuredHeight array holds
 * state across measure passes, so a report is sent only when the height changes.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.DynamicLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DynamicLayoutMeasurePolicy2(
    private val maxWidthDp: Float,
    private val cachedHeight: Float?,
    private val loadedItems: SnapshotStateMap<*, *>,
    private val pendingHeights: SnapshotStateMap<*, *>,
    private val lastMeasuredHeight: FloatArray,
    private val scope: CoroutineScope,
    private val renderContext: DynamicLayoutRenderContext,
    private val layout: DynamicLayout,
    private val currentOnHeightMeasured: State<(Float) -> Unit>,
    private val initialHeight: Float
) : (SubcomposeMeasureScope, Constraints) -> MeasureResult {
    override fun invoke(
        measureScope: SubcomposeMeasureScope,
        constraints: Constraints
    ): MeasureResult {
        // A bounded width uses the incoming maximum; an unbounded one falls back to maxWidthDp in
        // pixels, e.g. 360dp at density 2 gives 720px.
        val layoutWidthPx = if (constraints.hasBoundedWidth) {
            constraints.maxWidth
        } else {
            measureScope.run { maxWidthDp.dp.roundToPx() }
        }

        // The cached height is reused only when both maps are empty; any loaded or pending entry
        // forces a fresh measurement.
        val contentHeightDp = if (cachedHeight != null && pendingHeights.isEmpty() && loadedItems.isEmpty()) {
            cachedHeight
        } else {
            // The height probe is measured at a fixed width so its height reflects wrapping at the
            // layout width; only the first measurable of the slot is used.
            val renderedHeightPx = measureScope.subcompose("height") {
                NaturalHeightProviderLambda(
                    renderContext = renderContext,
                    layout = layout,
                    scope = measureScope,
                    px = layoutWidthPx
                )()
            }.first().measure(Constraints.fixedWidth(layoutWidthPx)).height
            // The pixel height goes back to a dp value so it uses the same unit as cachedHeight
            // and the callback.
            measureScope.run { renderedHeightPx.toDp().value }
        }

        // lastMeasuredHeight[0] persists across measure passes, so the update is launched only when the
        // height changes, not on every pass.
        if (lastMeasuredHeight[0] != contentHeightDp) {
            lastMeasuredHeight[0] = contentHeightDp
            // Launching the callback runs it in a coroutine rather than inside this measure pass.
            scope.launch {
                currentOnHeightMeasured.value(contentHeightDp)
            }
        }

        // The visible content gets the original constraints and is built with initialHeight, not
        // with the height just measured.
        val contentPlaceable = measureScope.subcompose("content") {
            VisibleElementLambda(
                layout = layout,
                width = maxWidthDp,
                height = initialHeight
            )()
        }.first().measure(constraints)
        return measureScope.layout(contentPlaceable.width, contentPlaceable.height) {
            contentPlaceable.place(
                0,
                0
            )
        }
    }
}
