/*
 * Arranges a list of composable actions into left-to-right rows that wrap when width runs out,
 * with a thin divider between neighbours in a row. Each action and its divider are emitted as a
 * pair of children sharing one modifier, so they appear and take part in the edge transition
 * together. The measure policy measures every action, packs their indices greedily into rows, then
 * sizes each divider to full size or zero depending on whether it sits between two actions of one
 * row. Placement walks the same rows, centring actions and dividers vertically within each row's
 * height.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max

import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.common.verticalScrollEdgeTransition
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

@Composable
fun ComposerActionsLayout(
    actions: List<@Composable () -> Unit>,
    animateEntry: Boolean = true,
    edgeTransitionViewport: VerticalScrollTransitionViewport? = null,
) {
    val actionSpacing = 24.dp
    val dividerWidth = 1.dp
    val dividerHeight = 16.dp
    val rowGap = 24.dp

    val dividerColor = FcColors.onBackground.copy(alpha = 0.12f)
    Layout(
        content = {
            // Children alternate: action at index * 2, its divider at index * 2 + 1.
            actions.forEachIndexed { index, action ->
                val actionModifier =
                    (
                        if (edgeTransitionViewport == null) {
                            Modifier
                        } else {
                            // When a viewport is given, both the action and its divider take part
                            // in its scroll edge transition.
                            Modifier.verticalScrollEdgeTransition(
                                viewport = edgeTransitionViewport,
                            )
                        }
                    ).staggeredAppearance(
                        revealed = animateEntry,
                        staggerIndex = index,
                    )
                Box(
                    modifier = actionModifier,
                    contentAlignment = Alignment.TopStart,
                ) {
                    action()
                }
                // The divider has no content of its own; reusing the action's modifier gives it
                // the same stagger index, and clearing semantics keeps it out of the accessibility
                // tree.
                Box(
                    modifier =
                        actionModifier
                            .background(dividerColor)
                            .clearAndSetSemantics {},
                )
            }
        },
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = FcSpacing.tight),
        measurePolicy =
            MeasurePolicy { measurables, constraints ->
                val maxWidth = constraints.maxWidth
                val spacing = actionSpacing.roundToPx()
                val divider = dividerWidth.roundToPx()
                val divHeight = dividerHeight.roundToPx()
                // Room used between two actions of one row: space, divider, space. At density 1
                // this is 24 + 1 + 24 = 49px.
                val requiredWidth = spacing + divider + spacing
                // Minimum 0 and maximum the available width, so each action takes its natural
                // width but never more than a full row.
                val actionConstraints = Constraints(maxWidth = maxWidth)
                val actionPlaceables = actions.indices.map { index ->
                    measurables[index * 2].measure(actionConstraints)
                }
                val actionWidths = actionPlaceables.map { placeable -> placeable.width }
                val rows = mutableListOf<MutableList<Int>>()
                var currentRowWidth = 0
                actionWidths.indices.forEach { index ->
                    val width = actionWidths[index].coerceIn(0, maxWidth.coerceAtLeast(0))
                    // A new row starts for the first action, or when this one no longer fits after
                    // a separator. With maxWidth 300px and widths 100, 100, 80: 100, then 100 + 49
                    // + 100 = 249 fits, then 249 + 49 + 80 = 378 does not, giving rows [0, 1] and
                    // [2]. A non-empty row is required, so an action as wide as the row still gets
                    // a row of its own.
                    if (rows.isEmpty() || (rows.last().isNotEmpty() && currentRowWidth + requiredWidth + width > maxWidth)) {
                        rows.add(mutableListOf())
                        currentRowWidth = 0
                    }
                    // The first action of a row has no separator before it.
                    currentRowWidth += if (rows.last().isEmpty()) 0 else requiredWidth
                    rows.last() += index
                    currentRowWidth += width
                }

                // Each row is at least as tall as a divider, even if all its actions are shorter.
                val rowHeights = rows.map { row ->
                    max(
                        divHeight,
                        row.maxOf { actionPlaceables[it].height },
                    )
                }

                // A divider is shown after every action except the last one of its row.
                val dividerPlaceables = actions.indices.map { index ->
                    val isDividerSlot = rows.any { row -> index in row && index != row.last() }
                    // Dividers after the last action of a row are measured to 0x0 and never
                    // placed.
                    val zeroConstraints = Constraints.fixed(
                        width = if (isDividerSlot) divider else 0,
                        height = if (isDividerSlot) divHeight else 0,
                    )
                    measurables[index * 2 + 1].measure(zeroConstraints)
                }

                val rowGapPx = rowGap.roundToPx()
                // Gaps go only between rows, so an empty action list gives height 0.
                val layoutHeight = rowHeights.sum() + rowGapPx * (rows.size - 1).coerceAtLeast(0)
                layout(maxWidth, layoutHeight) {
                    fun Placeable.PlacementScope.place(index: Int, x: Int, y: Int, rowHeight: Int) {
                        val action = actionPlaceables[index]
                        // Centres the action vertically; row height is the tallest item in the
                        // row, so the offset is never negative for actions.
                        action.place(x, y + ((rowHeight - action.height) / 2).coerceAtLeast(0))
                    }

                    fun Placeable.PlacementScope.placeDivider(leftIndex: Int, x: Int, y: Int, rowHeight: Int) {
                        val leftWidth = actionPlaceables[leftIndex].width
                        val dividerPlaceable = dividerPlaceables[leftIndex]
                        // The divider sits one spacing to the right of its left action's edge.
                        dividerPlaceable.place(
                            x = x + leftWidth + spacing,
                            y = y + ((rowHeight - divHeight) / 2).coerceAtLeast(0),
                        )
                    }

                    var top = 0
                    rows.forEachIndexed { rowIndex, row ->
                        val rowHeight = rowHeights[rowIndex]
                        var x = 0
                        row.forEachIndexed { position, actionIndex ->
                            place(actionIndex, x, top, rowHeight)
                            // The row's last action gets no divider and does not advance x.
                            if (position == row.lastIndex) return@forEachIndexed
                            placeDivider(actionIndex, x, top, rowHeight)
                            // Advances past the action, its divider and both spacings, matching
                            // the width counted during packing.
                            x += actionPlaceables[actionIndex].width + requiredWidth
                        }
                        top += rowHeight
                        // No gap after the last row, matching layoutHeight.
                        if (rowIndex != rows.lastIndex) top += rowGapPx
                    }
                }
            },
    )
}
