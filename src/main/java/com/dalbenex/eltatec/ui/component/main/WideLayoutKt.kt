/*
 * Derives page layout decisions from the width in LocalMainContentWidth: whether the page counts
 * as wide, the leading column's width, the readable side inset, and a layout modifier. An
 * unspecified width is treated as not wide, as zero width for the leading column, and as the full
 * maximum inset.
 */
@file:JvmName("WideLayoutKt")

package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.chat.ChatUiHelpers
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun isWideLayout(): Boolean {
    val width = pageLayoutWidth()

    // LocalColumnPageSplitWidth, when set, replaces the default breakpoint.
    return width != Dp.Unspecified && width >= (LocalColumnPageSplitWidth.current ?: WideLayout.splitMinimumWidth)
}

@Composable
fun leadingColumnWidth(): Dp {
    val screenWidth = pageLayoutWidth().takeIf { it != Dp.Unspecified } ?: 0.dp
    val leadingWidth = when {
        LocalColumnPageSplitWidth.current != null -> screenWidth / 2
        else -> {
            val contentWidth = ChatUiHelpers.clampDpAtLeast(
                0f,
                screenWidth - PageGrid.margin * 2
            ) as Dp
            val navigationColumns = max(1, PageGrid.columnCount(contentWidth))
            // The span is 40% of the columns, kept within 9 to 13. For example, 20 columns give 8,
            // which is raised to 9, and 40 columns give 16, which is lowered to 13.
            val span = (navigationColumns * 0.4f)
                .roundToInt()
                .coerceIn(WideLayout.spanRange.first, WideLayout.spanRange.last)
            (PageGrid.gutter + PageGrid.columnWidth(screenWidth)) * span + PageGrid.margin - PageGrid.gutter /
                    2
        }
    }
    return leadingWidth
}

@Composable
fun pageLayoutWidth(): Dp {
    return LocalMainContentWidth.current
}

/**
 * Side inset that centers the readable width, capped at [maximumEdgePadding].
 */
@Composable
fun readableSideInset(maximumEdgePadding: Dp): Dp {
    val width = pageLayoutWidth()
    return if (width != Dp.Unspecified) {
        // Never negative: a page narrower than the split width has no side inset.
        minOf(maximumEdgePadding, ((width - WideLayout.coerceSplitWidth(width.value)) / 2).coerceAtLeast(0.dp))
    } else {
        maximumEdgePadding
    }
}

/**
 * Applies the readable-width layout for the current page width.
 */
@Composable
fun Modifier.readableWidth(): Modifier {
    val baseWidth = pageLayoutWidth()
    // The layout function is rebuilt only when the page width changes.
    val layoutFunction = remember(baseWidth) { AdaptiveLayoutFunction(baseWidth.value, 2) }
    return this.layout { measurable, constraints -> layoutFunction(this, measurable, constraints) as MeasureResult }
}
