/*
 * Draws a 16 by 16 dot grid with one dot per day, filled row by row by index, each fading as
 * animationProgress rises. It then draws a slightly larger dot over the selected day, whose
 * opacity grows with that same progress.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.min

/** Draws the 16×16 grid and selected-cell overlay. */
class ActivityGridPainter(private val animationProgress: Float, private val days: List<ActivityGridDay>, private val maxScore: Double, private val activeColor: Color, private val inactiveColor: Color, private val selectedIndex: MutableState<Int?>,) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            val cellWidth = scope.size.width / 16
            val cellHeight = size.height / 16
            // The smaller cell side minus 2dp, halved, leaves a gap between dots; a 20 by 30 px
            // cell at density 1 gives (20 - 2) / 2 = 9 px.
            val radius = min(cellWidth, cellHeight).minus(2.dp.toPx()) / 2f
            // Falls from 1 at progress 0 to 0.25 at progress 1.
            val alpha = 1f - (0.75f * animationProgress)
            // Index 17 lands in column 1, row 1, centred at 1.5 cell widths and 1.5 cell heights.
            days.forEachIndexed { index, day ->
                val score = day.score ?: 0.0
                val fraction = scoreLevelFraction(score, maxScore) * alpha
                drawCircle(color = if (score > 0) {
                    activeColor.copy(alpha = fraction)
                } else {
                    inactiveColor.copy(alpha = fraction)
                }, radius = radius, center = Offset((index % 16 + 0.5f) * cellWidth, (index / 16 + 0.5f) * cellHeight),)
            }
            // Nothing more is drawn when no day is selected or the index has no day.
            val selected = selectedIndex.value ?: return
            val day = days.getOrNull(selected) ?: return
            val score = day.score ?: 0.0
            val fraction = animationProgress * scoreLevelFraction(score, maxScore)
            drawCircle(color = if (score > 0) {
                activeColor.copy(alpha = fraction)
            } else {
                inactiveColor.copy(alpha = fraction)
            }, radius = radius + 1.dp.toPx(), center = Offset((selected % 16 + 0.5f) * cellWidth, (selected / 16 + 0.5f) *
                cellHeight,),)
        }
    }
}
