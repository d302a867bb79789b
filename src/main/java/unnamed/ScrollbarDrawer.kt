/*
 * Draws a lazy list's content and then paints a scrollbar track and thumb on top, faded by
 * alphaState. Positions come from an estimate: the first visible item's size times the item count
 * stands in for the full list length, and the scroll offset is mapped onto the track in
 * proportion. The bar runs down the height along the left or right edge, or across the width along
 * the top or bottom when reverseLayout is true. endAligned picks the far edge. All dp inputs are
 * converted to pixels at draw time, so density changes apply on the next frame.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp

/**
 * Draws a scrollbar track and thumb over the content of a lazy list.
 */
class ScrollbarDrawer(
    val listState: LazyListState,
    val reverseLayout: Boolean,
    val edgePadding: Float,
    val visibleFraction: Float?,
    val endAligned: Boolean,
    val trackInset: Float,
    val startCornerRadius: Float,
    val trackColor: Color,
    val endCornerRadius: Float,
    val thumbColor: Color,
    val alphaState: State<Float>,
) : (ContentDrawScope) -> Unit {

    override fun invoke(scope: ContentDrawScope) {
        with(scope) {
            // Content is drawn first so the scrollbar sits above it.
            drawContent()
            // An empty list shows only the content.
            val firstVisible = listState.layoutInfo.visibleItemsInfo.firstOrNull()
                ?: return
            val isScrolling = listState.isScrollInProgress
            // The bar stays visible while scrolling and while alpha is still fading out, and it is
            // skipped only when both have stopped.
            if (!isScrolling && !(alphaState.value > 0f)) return

            val mainAxisSize = if (reverseLayout) size.width else size.height
            val availableTrackSize = mainAxisSize - edgePadding.dp.toPx() * 2
            // Every item is assumed to be as large as the first visible one, so lists with uneven
            // items get an approximate thumb.
            val averageItemSize = firstVisible.size
            val totalListSize = averageItemSize * listState.layoutInfo.totalItemsCount
            // Pixel distance scrolled: with items of 100 px, index 3 and an offset of 40, this
            // gives 340.
            val firstItemOffset = listState.firstVisibleItemIndex * averageItemSize +
                listState.firstVisibleItemScrollOffset
            // With a track of 800 px and a list of 20 items of 100 px each (2000 px), one content
            // pixel equals 0.4 track pixels, so 340 maps to 136 plus the edge padding.
            val thumbPosition = edgePadding.dp.toPx() +
                (availableTrackSize / totalListSize.toFloat()) * firstItemOffset
            // An explicit visibleFraction wins. Otherwise track² over the list length is used: 800
            // × 800 / 2000 gives a 320 px thumb.
            val thumbSize = visibleFraction?.times(availableTrackSize)
                ?: ((availableTrackSize * availableTrackSize) / totalListSize.toFloat())
            // The track is trackInset thick, and endAligned puts it at the bottom (horizontal) or
            // the right edge (vertical).
            val trackTopLeft = when {
                reverseLayout && endAligned -> Offset(edgePadding.dp.toPx(), size.height - trackInset.dp.toPx())
                reverseLayout && !endAligned -> Offset(edgePadding.dp.toPx(), 0.0f)
                endAligned -> Offset(size.width - trackInset.dp.toPx(), edgePadding.dp.toPx())
                else -> Offset(0.0f, edgePadding.dp.toPx())
            }
            // The track's length spans the main axis less the padding at both ends.
            val trackSize = if (reverseLayout) {
                Size(size.width - edgePadding.dp.toPx() * 2, trackInset.dp.toPx())
            } else {
                Size(trackInset.dp.toPx(), size.height - edgePadding.dp.toPx() * 2)
            }
            // The track uses the start corner radius, and the thumb uses the end one.
            drawRoundRect(
                color = trackColor,
                topLeft = trackTopLeft,
                size = trackSize,
                cornerRadius = CornerRadius(startCornerRadius.dp.toPx(), startCornerRadius.dp.toPx()),
                alpha = alphaState.value,
            )
            // The thumb shares the track's cross-axis placement and moves along the main axis to
            // thumbPosition.
            val thumbTopLeft = when {
                reverseLayout && endAligned -> Offset(thumbPosition, size.height - trackInset.dp.toPx())
                reverseLayout && !endAligned -> Offset(thumbPosition, 0.0f)
                endAligned -> Offset(size.width - trackInset.dp.toPx(), thumbPosition)
                else -> Offset(0.0f, thumbPosition)
            }
            val thumbSizeWrapped = if (reverseLayout) {
                Size(thumbSize, trackInset.dp.toPx())
            } else {
                Size(trackInset.dp.toPx(), thumbSize)
            }
            // The thumb is drawn after the track so it stays on top.
            drawRoundRect(
                color = thumbColor,
                topLeft = thumbTopLeft,
                size = thumbSizeWrapped,
                cornerRadius = CornerRadius(endCornerRadius.dp.toPx(), endCornerRadius.dp.toPx()),
                alpha = alphaState.value,
            )
        }
    }
}
