/*
 * Draws a DynamicLayout, either directly or through a SubcomposeLayout. With no height callback,
 * the element is drawn at the given width and height. With a callback, the work goes to
 * DynamicLayoutMeasurePolicy2, which gets the width, the cached and initial heights, the shared
 * snapshot maps, a coroutine scope, a remembered height slot and the latest callback.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import com.dalbenex.eltatec.data.model.DynamicLayout

internal class DynamicLayoutContentLambda(
    private val callback: ((Float) -> Unit)?,
    private val layout: DynamicLayout,
    private val modifier: Modifier,
    private val maxWidthDp: Float,
    private val height: Float,
    private val fallbackLayout: DynamicLayout,
    private val cachedHeight: Float?,
    private val loadedItems: SnapshotStateMap<String, Pair<Float, Float>>,
    private val pendingHeights: SnapshotStateMap<List<Int>, Int>,
    private val renderContext: DynamicLayoutRenderContext
) {
    @Composable
    operator fun invoke() {
        // With no callback, the element is drawn at the fixed height. This path creates no
        // SubcomposeLayout, coroutine scope or remembered state.
        if (callback == null) {
            DynamicLayoutElementContent(
                dynamicLayout = layout,
                modifier = modifier,
                width = maxWidthDp,
                height = height
            )
            return
        }

        val scope = rememberCoroutineScope()
        // Holding the callback in State lets readers of it get the lambda from the latest
        // composition.
        val currentOnHeightMeasured = rememberUpdatedState(callback)
        val density = LocalDensity.current
        // This is a one-element array that starts at NaN and lasts across recompositions. It is
        // reset only when fallbackLayout, maxWidthDp or density changes. Here, fallbackLayout is
        // used only as a key.
        val lastMeasuredHeight = remember(fallbackLayout, maxWidthDp, density) {
            floatArrayOf(Float.NaN)
        }
        SubcomposeLayout(
            modifier = modifier,
            measurePolicy = DynamicLayoutMeasurePolicy2(
                maxWidthDp = maxWidthDp,
                cachedHeight = cachedHeight,
                loadedItems = loadedItems,
                pendingHeights = pendingHeights,
                lastMeasuredHeight = lastMeasuredHeight,
                scope = scope,
                renderContext = renderContext,
                layout = layout,
                currentOnHeightMeasured = currentOnHeightMeasured,
                initialHeight = height
            )
        )
    }
}
