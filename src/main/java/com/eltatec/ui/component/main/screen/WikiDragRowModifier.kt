/*
 * Offsets rows of a reorderable column while one row is dragged: the dragged row follows the
 * finger and lifts above the others, which slide by its measured height toward their new places.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import com.dalbenex.eltatec.data.model.WikiSectionOrder
import com.dalbenex.eltatec.ui.component.theme.FcMotion

/**
 * 목록에서 드래그 가능한 행의 [Modifier] — 드래그 중인 행에 맞춘 다른 행의 이동, 행 높이 기록, z 순서와 그래픽 레이어를 적용합니다.
 */
/** [WikiDragRowModifier] for a row of a column whose rows sit without spacing. */
internal fun Modifier.wikiDragRow(drag: WikiRowDrag, index: Int, slotCount: Int, spacing: Dp = 0.dp): Modifier =
    composed { WikiDragRowModifier(drag, index, slotCount, spacing).invoke(this) }

internal class WikiDragRowModifier(
    private val drag: WikiRowDrag,
    private val index: Int,
    private val pointerIndex: Int,
    private val spacing: Dp
) {
    @Composable
    fun invoke(composed: Modifier): Modifier {
        val dragIndex = drag.start
        val dragging = dragIndex == index
        val slot = drag.findSlot(pointerIndex)
        // A non-dragged row moves by how many places WikiSectionOrder shifts it, times the dragged
        // row's recorded height; for example, a shift of one place with height 60 gives 60px, and
        // an unmeasured height gives 0.
        val rawPx = if (dragIndex != null && slot != null && !dragging) {
            val d = (WikiSectionOrder.position(index, dragIndex, slot) - index).toFloat()
            d * (drag.heights[dragIndex] ?: 0f)
        } else {
            0f
        }
        // Springs while a drag is active, but snaps once the drag ends so rows jump straight back
        // to rest.
        val shift = animateFloatAsState(
            targetValue = rawPx,
            animationSpec = if (dragIndex != null) FcMotion.springSpecWithDefaults(FcMotion.Movement.Small) else snap(),
            label = "wikiRowShift",
        )
        // Heights include the spacing, so shifting by one height also clears the gap between rows.
        val spacingPxLocal = with(LocalDensity.current) { spacing.toPx() }
        // 행 높이를 간격과 함께 기록합니다.
        val sizeListener: (IntSize) -> Unit = remember(drag, index, spacingPxLocal) {
            { size -> drag.heights[index] = size.height.toFloat() + spacingPxLocal }
        }
        // The layer reads shift.value inside its block, so animation frames update the layer
        // without recomposing the row.
        val layerBlock: GraphicsLayerScope.() -> Unit = remember(dragging, drag, shift) {
            {
                translationY = if (dragging) drag.translation else shift.value
                scaleX = if (dragging) 1.04f else 1f
                scaleY = if (dragging) 1.04f else 1f
                shadowElevation = if (dragging) 12f else 0f
                alpha = if (dragging) 0.96f else 1f
            }
        }
        // zIndex 1 draws the dragged row over the rows it passes, and the scale set in the layer
        // leaves the measured size unchanged.
        return composed
            .onSizeChanged(sizeListener)
            .zIndex(if (dragging) 1f else 0f)
            .graphicsLayer(layerBlock)
    }

}
