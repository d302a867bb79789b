/*
 * Lays children out in a two-column grid. Each child is measured at up to half the width, less one
 * gap, and the cells are paired into rows. The size comes from the widest cell in each column and
 * the tallest cell in each row, with the same gap between columns and between rows.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

private object DeveloperCreditsLayout : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val gapPx = FcSpacing.tight.roundToPx()
        val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        // Both columns share what is left after one gap, so a 300 px max width with an 8 px gap
        // lets each child be at most 146 px wide; a negative result is held at 0.
        val halfW = ((constraints.maxWidth - gapPx) / 2).coerceAtLeast(0)

        val placeables = measurables.map { it.measure(childConstraints.copy(maxWidth = halfW)) }
        // Children pair up left/right in order; with an odd child count the last row holds only
        // a left cell.
        val rows = placeables.chunked(2)

        // Each column is as wide as its widest cell.
        val leftColumnWidth = rows.maxOfOrNull { it[0].width } ?: 0
        val rightColumnWidth = rows.maxOfOrNull { it.getOrNull(1)?.width ?: 0 } ?: 0
        val rowHeights = rows.map { row -> row.maxOf { it.height } }

        val totalWidth = leftColumnWidth + gapPx + rightColumnWidth
        // Gaps sit only between rows, so three rows of 20 px with an 8 px gap give 76 px, and no
        // children give a height of 0.
        val totalHeight = rowHeights.sum() + gapPx * (rows.size - 1).coerceAtLeast(0)

        return layout(totalWidth, totalHeight) {
            var y = 0
            rows.forEachIndexed { rowIndex, row ->
                row[0].placeRelative(x = 0, y = y)
                row.getOrNull(1)?.placeRelative(x = leftColumnWidth + gapPx, y = y)
                y += rowHeights[rowIndex] + gapPx
            }
        }
    }
}
