/*
 * Measures notification rows at a shared width and stacks the visible ones from the top. During
 * the lookahead pass it records each row's top and height and writes the panel's target height and
 * overflow height into the presentation. The approach pass reuses those stored values, so
 * placement follows the lookahead result. Each row's y position is reduced by the shared scroll
 * offset.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import kotlin.math.roundToInt

internal class HomeNotificationMeasurePolicy(
    private val presentation: HomeNotificationPresentation,
    private val rows: List<com.eltatec.ui.component.main.screen.AnimatedHomeNotification>,
    private val bottomInset: androidx.compose.ui.unit.Dp,
    private val visibleLimit: Int?,
    private val scroll: androidx.compose.runtime.MutableFloatState,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // The same padding is used on both sides and as the top offset of the first row.
        val horizontalPadding = (FcSpacing.tight + FcSpacing.pageMargin).roundToPx()
        val layoutWidth = (constraints.maxWidth - horizontalPadding * 2).coerceAtLeast(0)
        val placeables = measurables.map {
            // A fixed width gives every row the same width while leaving its height free.
            it.measure(Constraints.fixedWidth(layoutWidth))
        }
        // Only lookahead computes targets; other passes place rows with the stored lastTop and
        // targetHeight.
        if (isLookingAhead) {
            val heights = placeables.map { it.height }
            val bottomInsetPx = bottomInset.roundToPx()
            val visibility = presentation.panelVisibility
            var runningTop = horizontalPadding
            var appliedVisible = 0
            var visibleTop: Int? = null
            rows.forEachIndexed { index, notif ->
                notif.lastHeight = heights[index]
                // Rows that are not shown keep the lastTop from an earlier pass, so they stay in
                // place while they fade.
                if (visibility.targetState && notif.visibility.targetState) {
                    notif.lastTop = runningTop
                    runningTop += heights[index]
                    appliedVisible++
                    if (visibleLimit != null && appliedVisible == visibleLimit) {
                        // The count is incremented before this check, so a limit of 0 never
                        // matches and no rows are cut. A limit above the visible count also leaves
                        // visibleTop null.
                        visibleTop = runningTop
                    }
                }
            }
            // With padding 24, heights 100, 80 and 60, and limit 2, runningTop goes 124, 204, 264;
            // target is 204, overflow is 60, and the height is 204 + 24 + inset.
            val target = visibleTop ?: runningTop
            presentation.overflowHeight = if (visibility.targetState) runningTop - target else 0
            presentation.targetHeight = if (visibility.targetState) {
                target + horizontalPadding + bottomInsetPx
            } else {
                0
            }
        }
        return layout(
            width = constraints.maxWidth,
            height = constraints.constrainHeight(presentation.targetHeight),
        ) {
            placeables.forEachIndexed { index, placeable ->
                placeable.place(
                    horizontalPadding,
                    rows[index].lastTop - scroll.floatValue.roundToInt(),
                )
            }
        }
    }
}
