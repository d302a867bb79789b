package com.dalbenex.eltatec.ui.component.main

import androidx.compose.ui.unit.Dp

/**
 * Shared page layout metrics. The split breakpoint is the page grid's content width.
 */
object WideLayout {
    /**
     * Allowed span, in grid columns, for the leading column in leadingColumnWidth.
     */
    val spanRange = 9..13

    val splitMinimumWidth: Dp = PageGrid.contentWidth()

    /**
     * Sixteen grid columns with the gaps between them, capped at the content
     * width minus both margins.
     */
    fun coerceSplitWidth(availableWidth: Float): Dp {
        val columnsWidth = PageGrid.columnWidth(Dp(availableWidth)) * 16
        val desiredWidth = PageGrid.gutter * 15 + columnsWidth
        // Whichever is smaller: the grid-derived width or the content width less both margins.
        return minOf(desiredWidth, PageGrid.contentWidth() - PageGrid.margin * 2)
    }
}
