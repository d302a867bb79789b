/*
 * Wraps content in a Box carrying the vertical scroll-transition viewport modifier. It hands the
 * content a modifier plus padding that push it one full window length along the scroll axis. The
 * window height (vertical) or width (horizontal) is converted to dp and added to the leading
 * padding. It is added to the trailing padding too, unless applyEndInset is false.
 * OffsetMeasureBlock receives the same two amounts and the orientation, so the layout modifier and
 * the padding are derived from identical values.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
@JvmName("ScrollTransitionContainer_tOXsyB8")
fun ScrollTransitionContainer(
    viewport: VerticalScrollTransitionViewport,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    scrollOrientation: Orientation = Orientation.Vertical,
    bottomInset: Dp = 0.dp,
    topInset: Dp = 0.dp,
    applyEndInset: Boolean = true,
    content: @Composable (
        modifier: Modifier,
        contentPaddingValues: PaddingValues,
    ) -> Unit,
) {
    val isVertical = scrollOrientation == Orientation.Vertical
    val offsetAxisPx = if (isVertical) {
        LocalWindowInfo.current.containerSize.height
    } else {
        LocalWindowInfo.current.containerSize.width
    }
    val density = LocalDensity.current
    // Negative container sizes clamp to zero, so the added padding is never negative; a 2400 px
    // height at density 3 gives 800 dp.
    val offsetAxisDp = with(density) { offsetAxisPx.coerceAtLeast(0).toDp() }
    // With applyEndInset false, only the leading side, top or start, gets the window-length
    // padding.
    val paddingOffsetAxisDp = if (applyEndInset) offsetAxisDp else 0.dp
    val layoutDirection = LocalLayoutDirection.current
    // Start and end are resolved with the current layout direction, so in right-to-left layouts
    // the horizontal offset lands on the right edge.
    val paddingValues = PaddingValues(
        start = contentPadding.calculateStartPadding(layoutDirection) +
            if (isVertical) 0.dp else offsetAxisDp,
        end = contentPadding.calculateEndPadding(layoutDirection) +
            if (isVertical) 0.dp else paddingOffsetAxisDp,
        top = contentPadding.calculateTopPadding() +
            if (isVertical) offsetAxisDp else 0.dp,
        bottom = contentPadding.calculateBottomPadding() +
            if (isVertical) paddingOffsetAxisDp else 0.dp,
    )

    // topInset and bottomInset go to the viewport modifier in both orientations, separately from
    // the content padding.
    Box(
        modifier = modifier.verticalScrollTransitionViewport(
            viewport = viewport,
            topInset = topInset,
            bottomInset = bottomInset,
        ),
    ) {
        content(
            Modifier
                .fillMaxSize()
                .layout(OffsetMeasureBlock(offsetAxisDp, paddingOffsetAxisDp, isVertical)),
            paddingValues,
        )
    }
}
