/*
 * Measures and places composable children for a subcomposed layout. Placement has three modes:
 * centered on each other when pinTopLeftContent is set, side by side when applyDividerFillSpacers
 * is set, or otherwise a full-width column. Widths are fixed first. Then each child is subcomposed
 * and measured, and the container height and per-child stretched heights are derived from the
 * results. When canUseUnconstrainedHeight holds, children are measured again at exact heights
 * before placement. nodes, children, childModifiers and expandedCells are read at the same
 * indices, so they must be equally long.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp

class DynamicLayoutMeasurePolicy(
    private val maxWidthDp: Float,
    private val nodes: ArrayList<DynamicLayoutNode>,
    private val renderContext: DynamicLayoutRenderContext,
    private val pinTopLeftContent: Boolean,
    private val children: List<@Composable () -> Unit>,
    private val applyDividerFillSpacers: Boolean,
    private val gridRowStretchMinHeightDp: Float,
    private val expandedCells: ArrayList<Boolean>,
    private val isNested: Boolean,
    private val childModifiers: List<Modifier>
) : (SubcomposeMeasureScope, Constraints) -> MeasureResult {
    override fun invoke(
        scope: SubcomposeMeasureScope,
        constraints: Constraints
    ): MeasureResult {
        // An unbounded width falls back to maxWidthDp in pixels, clamped so it never goes
        // negative.
        val boundedWidth = if (constraints.hasBoundedWidth) {
            constraints.maxWidth
        } else {
            with(scope) { maxWidthDp.dp.roundToPx() }.coerceAtLeast(0)
        }

        val isDividerFillSpacer = nodes.map { node ->
            applyDividerFillSpacers && node == DynamicLayoutNode.Divider
        }
        val fixedSpacerWidths = nodes.mapIndexed { index, node ->
            when {
                // Dividers become 1 dp spacers only in the side-by-side mode. A FixedSpace without
                // a width, like any other node, stays null and shares the rest.
                isDividerFillSpacer[index] -> with(scope) { 1.dp.roundToPx() }
                node is DynamicLayoutNode.FixedSpace -> node.width?.let { width ->
                    with(scope) { (renderContext.scaleFactor * width.value).dp.roundToPx() }
                }
                else -> null
            }
        }
        // Entries without a fixed width share the remaining width evenly.
        val fillSpacerCount = fixedSpacerWidths.count { it == null }
        // Dividing by 1 instead of 0 avoids an ArithmeticException when every entry is fixed, and
        // fillSpacerWidth is then unused. Example: 300 px with fixed [null, 3, null] leaves 297
        // px, so each fill entry gets 148 px and 1 px is lost to integer division.
        val spacerCount = if (fillSpacerCount > 0) fillSpacerCount else 1
        val remaining = boundedWidth - fixedSpacerWidths.filterNotNull().sum()
        val safeRemaining = if (remaining < 0) 0 else remaining
        val fillSpacerWidth = safeRemaining / spacerCount
        val spacerWidths = nodes.indices.map { index ->
            if (applyDividerFillSpacers) {
                fixedSpacerWidths[index] ?: fillSpacerWidth
            } else {
                // Outside the side-by-side mode every child spans the full width.
                boundedWidth
            }
        }

        val used = renderContext.presentation.isFixed
        val isPassthroughCell = nodes.map { node -> node is DynamicLayoutNode.ColorsBackground }
        val isGridPinnerCell = nodes.map { node -> node == DynamicLayoutNode.GridPin }
        // This flag decides whether the first pass renders a Measurement copy under its own slot
        // key and whether a second, exact-height pass runs.
        val canUseUnconstrainedHeight = if (used) {
            true
        } else {
            isDividerFillSpacer.any { it } || (
                pinTopLeftContent &&
                    (isPassthroughCell.any { it } || isGridPinnerCell.any { it })
                )
        }

        val placeables = children.indices.map { index ->
            measureChild(
                index,
                scope,
                renderContext,
                null,
                spacerWidths,
                nodes,
                childModifiers,
                children,
                isNested,
                pinTopLeftContent,
                canUseUnconstrainedHeight
            )
        }
        // Side-by-side and stacked children share vertical space, so the tallest sets the height,
        // while a column sums them. No children gives 0.
        val measuredHeight = if (applyDividerFillSpacers || pinTopLeftContent) {
            placeables.maxOfOrNull { it.height } ?: 0
        } else {
            placeables.sumOf { it.height }
        }

        val minRowHeightPx = if (constraints.hasBoundedHeight) {
            constraints.maxHeight
        } else {
            with(scope) { gridRowStretchMinHeightDp.dp.roundToPx() }
        }

        // Only when used is set and some cell is expanded does the height grow to minRowHeightPx,
        // which is the incoming max height when that is bounded.
        val usedHeight = if (used && expandedCells.any { it }) {
            maxOf(measuredHeight, minRowHeightPx)
        } else {
            measuredHeight
        }

        val measuredHeights = placeables.map { it.height }
        val stretchedHeights = if (!used) {
            measuredHeights.mapIndexed { index, height ->
                if (pinTopLeftContent && (isPassthroughCell[index] || isGridPinnerCell[index])) {
                    // Here used is false, so usedHeight equals measuredHeight, and pinned
                    // background and grid-pin cells stretch to the tallest child.
                    usedHeight
                } else {
                    height
                }
            }
        } else if (!applyDividerFillSpacers && !pinTopLeftContent) {
            // Spread the leftover height over the expanded children, the first ones taking the remainder.
            val extra = (usedHeight - measuredHeights.sum()).let { if (it < 0) 0 else it }
            val expandedCount = expandedCells.count { it }
            if (expandedCount == 0) {
                measuredHeights
            } else {
                // Example: usedHeight 100, heights [20, 30, 25] and expanded [true, false, true]
                // give extra 25, perChild 12 and remainder 1. The heights become [33, 30, 37],
                // summing to 100. A negative extra was clamped to 0, so nothing shrinks.
                val perChild = extra / expandedCount
                var remainder = extra % expandedCount
                measuredHeights.mapIndexed { index, height ->
                    val add = if (expandedCells[index]) {
                        val inc = perChild + if (remainder > 0) 1 else 0
                        remainder -= 1
                        inc
                    } else {
                        0
                    }
                    height + add
                }
            }
        } else {
            measuredHeights.mapIndexed { index, height ->
                if (expandedCells[index] || isPassthroughCell[index] || isGridPinnerCell[index]) {
                    // In side-by-side or stacked mode a stretched cell takes the whole container
                    // height rather than a share.
                    usedHeight
                } else {
                    height
                }
            }
        }

        // Divider spacers fill the full height whichever branch above ran.
        val finalHeights = stretchedHeights.mapIndexed { index, height ->
            if (applyDividerFillSpacers && isDividerFillSpacer[index]) usedHeight else height
        }
        // Children are measured again with their final heights.
        val finalPlaceables = if (canUseUnconstrainedHeight) {
            children.indices.map { index ->
                measureChild(
                    index,
                    scope,
                    renderContext,
                    finalHeights[index],
                    spacerWidths,
                    nodes,
                    childModifiers,
                    children,
                    isNested,
                    pinTopLeftContent,
                    false
                )
            }
        } else {
            // Without a second pass, used is false and no column child was stretched, so
            // finalHeights still matches these placeables for the column offsets.
            placeables
        }

        // The layout is always boundedWidth wide, and its height is usedHeight clamped into the
        // constraints.
        return scope.layout(boundedWidth, constraints.constrainHeight(usedHeight)) {
            var x = 0
            var y = 0
            finalPlaceables.forEachIndexed { index, placeable ->
                val px = if (pinTopLeftContent) (boundedWidth - placeable.width) / 2 else x
                val py = if (pinTopLeftContent) (usedHeight - placeable.height) / 2 else y
                placeable.placeRelative(px, py)
                if (applyDividerFillSpacers) {
                    // Side-by-side entries advance by the assigned width, not the placeable's
                    // measured width.
                    x += spacerWidths[index]
                } else if (!pinTopLeftContent) {
                    y += finalHeights[index]
                }
            }
        }
    }
}

// Subcomposes one child at the given width (and height, once known); a measurement pass renders a
// static copy under its own slot key.
private fun measureChild(
    index: Int,
    scope: SubcomposeMeasureScope,
    renderContext: DynamicLayoutRenderContext,
    heightPx: Int?,
    widths: List<Int>,
    nodes: List<DynamicLayoutNode>,
    childModifiers: List<Modifier>,
    children: List<@Composable () -> Unit>,
    isNested: Boolean,
    pinTopLeftContent: Boolean,
    measurement: Boolean,
): Placeable {
    // Pairing the index with the pass flag keeps a measurement copy and the real child in separate
    // slots within one measure pass.
    val measurables = scope.subcompose(index to measurement) {
        CompositionLocalProvider(
            LocalDynamicLayoutRenderContext provides if (measurement) {
                renderContext.copy(presentation = DynamicLayoutPresentation.Measurement)
            } else {
                renderContext
            }
        ) {
            Box(modifier = childModifiers[index]) { children[index]() }
        }
    }
    // Width is exact. Height is exact once heightPx is known, and unbounded before that. The
    // single Box yields the one measurable taken here.
    return measurables.first().measure(
        Constraints(
            minWidth = widths[index],
            maxWidth = widths[index],
            minHeight = heightPx ?: 0,
            maxHeight = heightPx ?: Constraints.Infinity,
        )
    )
}
