/*
 * Lays out decorations on a 16-column grid in list order, dotting undecorated cells and stroking a
 * transformed motif path in decorated ones. A separate callback clears a view model's
 * content-thread refreshing flag, but only while the key and token it captured are still current.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.eltatec.ui.component.main.screen.ComposerDecoration

// 16 列方格：未装饰的格子画小圆点，装饰格按偏移、旋转、缩放后描出对应图案路径。
internal class DecorationCanvasDrawer(
    private val color: Color,
    private val decorations: List<ComposerDecoration>,
    private val motifs: List<Path>,
) : Function1<DrawScope, Unit> {

    override fun invoke(p1: DrawScope) {
        with(p1) {
            // Cells are square and sized from the shorter side, so a 320x480 canvas gives 20px
            // cells and an 18px motif. A zero-size canvas returns without drawing.
            val cellSize = minOf(size.width, size.height) / 16
            val motifScale = cellSize * 0.9f
            if (motifScale <= 0f) return

            // Index 17 lands in column 1, row 1, and is centred at (30, 30) with 20px cells.
            decorations.forEachIndexed { index, decoration ->
                val col = index % 16
                val row = index / 16
                val cellCx = (col + 0.5f) * cellSize
                val cellCy = (row + 0.5f) * cellSize
                if (!decoration.decorated) {
                    drawCircle(
                        color = color,
                        radius = 0.75.dp.toPx(),
                        center = Offset(cellCx, cellCy),
                    )
                } else {
                    // The last transform applies to the path first. The path point (0.5, 0.5)
                    // moves to the origin, is scaled by motifScale and rotated, then is placed at
                    // the cell centre shifted by offsetX/offsetY cells; an offset of 0.25 with
                    // 20px cells is 5px.
                    withTransform({
                        translate(left = cellCx + decoration.offsetX * cellSize, top = cellCy + decoration.offsetY * cellSize)
                        rotate(degrees = decoration.rotation, pivot = Offset.Zero)
                        scale(scaleX = motifScale, scaleY = motifScale, pivot = Offset.Zero)
                        translate(left = -0.5f, top = -0.5f)
                    }) {
                        // decoration.motif must be a valid index into motifs. The stroke width is
                        // divided by motifScale because the stroke is drawn in scaled units, so it
                        // ends up 0.9dp on screen.
                        drawPath(
                            path = motifs[decoration.motif],
                            color = color,
                            style = Stroke(
                                width = 0.9.dp.toPx() / motifScale,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/** 回调传入 true，且 ViewModel 记录的内容会话与令牌仍与创建时一致时，清除其状态标志。 */
internal class ContentThreadLoadingReset(
    private val viewModel: MainViewModel,
    private val targetKey: NavigationDestination.ContentThread,
    private val token: Long,
) : Function1<Boolean, Unit> {
    override fun invoke(loading: Boolean) {
        val vm = viewModel
        // It acts only on a true argument while the pending key and token are unchanged, so a
        // callback from a replaced request leaves the newer request's flag alone.
        if (!loading || vm.pendingContentThread != targetKey || vm.pendingContentThreadToken != token) return

        vm.setContentThreadRefreshing(false)
    }
}
