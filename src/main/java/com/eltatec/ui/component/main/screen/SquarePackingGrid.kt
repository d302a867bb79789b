/*
 * Chooses column and row counts for packing from a size in dp. Infinite, NaN or non-positive sizes
 * give the default of two columns by three rows. Columns start from the page grid's count, are
 * raised to eight per minimum group and clamped to 2..48, then rows come from the row pitch or
 * from square cells.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.main.PageGrid

data class SquarePackingGrid(
    val columns: Int,
    val rows: Int
) {
    init {
        // Throws IllegalArgumentException outside 1..48; the clamps in createFitting keep its
        // results inside.
        require(columns in 1..48 && rows in 1..48)
    }

    companion object {
        val default = SquarePackingGrid(columns = 2, rows = 3)

        fun createFitting(
            widthDp: Float,
            heightDp: Float,
            minimumGroups: Int,
            rowPitchDp: Float?,
            verticalGutterDp: Float
        ): SquarePackingGrid {
            if (
                widthDp.isInfinite() || widthDp.isNaN() ||
                heightDp.isInfinite() || heightDp.isNaN() ||
                widthDp <= 0f || heightDp <= 0f
            ) {
                return default
            }

            val mediaColumns = PageGrid.columnCount(Dp(widthDp))
            // A page count of 4 with one group gives 8 columns; seven groups ask for 56, clamped
            // to 48.
            val columns = mediaColumns.coerceAtLeast(minimumGroups * 8).coerceIn(2, 48)
            if (rowPitchDp != null && rowPitchDp > 0f && columns >= 12) {
                // Adding one gutter lets the last row go without a trailing gutter: (600 + 8) / 76
                // gives 8 rows.
                val rows = kotlin.math.floor(
                    (heightDp + verticalGutterDp) / rowPitchDp
                ).toInt().coerceIn(2, 48)
                return SquarePackingGrid(columns = columns, rows = rows)
            }

            val cellWidthDp = widthDp / columns
            // Makes cells roughly square: 360 dp over 8 columns gives 45 dp cells, so 600 dp
            // height rounds 13.33 to 13 rows.
            val rows = kotlin.math.round(heightDp / cellWidthDp).toInt().coerceIn(2, 48)
            return SquarePackingGrid(columns = columns, rows = rows)
        }
    }
}
