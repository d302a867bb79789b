/*
 * Lays out a page grid on a 4dp unit, with a margin on each side and gutters between columns.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.ui.component.theme.FcSpacing

import kotlin.math.max

internal object PageGrid {
    val unit: Dp = 4.dp
    val margin: Dp = FcSpacing.pageMargin
    val gutter: Dp = FcSpacing.gridSeam
    /**
     * Nine units, so 36dp; both the column count and the content width are measured in whole
     * pitches.
     */
    val pitch: Dp = unit * 9
    // Number of whole pitches (column plus gutter) that fit into the width.
    fun columnCount(width: Dp): Int = if (width <= 0.dp) 0 else ((width + gutter) / pitch).toInt()
    fun columnWidth(width: Dp): Dp {
        val content = (width - margin * 2).coerceAtLeast(0.dp)
        // There is at least one column, so content narrower than one pitch still gives a single
        // column as wide as the content.
        val count = max(1, columnCount(content))
        return ((content - gutter * (count - 1)) / count).coerceAtLeast(0.dp)
    }
    /**
     * Sixteen pitches, less the gutter after the last column, plus both margins.
     */
    fun contentWidth(): Dp { val width = pitch * 16 - gutter; return width + margin * 2 }
}
