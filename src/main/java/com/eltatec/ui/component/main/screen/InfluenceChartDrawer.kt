/*
 * Draws a line chart of dated scores: three horizontal grid lines with score labels, a polyline
 * with a dot for each point, and day-of-month labels below. The plot bounds are worked out first
 * from the label width and text height, and scoreToY and dateToX then place everything inside
 * those bounds. One Paint is shared by all text, so its alignment is set again before each kind of
 * label.
 */
package com.eltatec.ui.component.main.screen

import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlin.ranges.ClosedFloatingPointRange

/** 점수 꺾은선 + Y축 눈금(시작·중간·끝 값) + 날짜 X축을 그린다. */
class InfluenceChartDrawer(
    val scoreRange: ClosedFloatingPointRange<Double>,
    val points: List<InfluenceChartPoint>,
    val gridColor: Color,
    val lineColor: Color,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            val paint =
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = gridColor.toArgb()
                    textSize = 11.sp.toPx()
                }
            val end = scoreRange.endInclusive
            val start = scoreRange.start
            // Math.rint rounds halves to even, so a range of 0..5 puts the middle line at 2.0 and
            // a range of 0..7 puts it at 4.0.
            val midScoreRounded = Math.rint((end + start) / 2.0)
            val radList = listOf(start, midScoreRounded, end)
            val labels = radList.map { it.toLong().toString() }
            val maxLabelWidth =
                labels.maxOf { paint.measureText(it) }
            // The left margin holds the widest score label plus 8dp; the labels end right-aligned
            // 6dp short of the grid lines, which leaves at least 2dp to the left of any label.
            val leftPad = maxLabelWidth + 8.dp.toPx()
            val rightEdge = scope.size.width - 12.dp.toPx()
            val chartTop = 8.dp.toPx()
            // One line of text height plus 8dp is kept below the plot for the date labels.
            val chartBottom = scope.size.height - paint.fontSpacing - 8.dp.toPx()

            // If the view cannot give a positive plot width and height, nothing is drawn, not even
            // the grid.
            if (rightEdge <= leftPad || chartBottom <= chartTop) return

            radList.forEachIndexed {
                    index,
                    v,
                ->
                val y =
                    scoreToY(
                        chartBottom,
                        scoreRange,
                        chartTop,
                        v,
                    )
                scope.drawLine(
                    color = gridColor.copy(alpha = 0.15f),
                    start = Offset(leftPad, y),
                    end = Offset(rightEdge, y),
                    strokeWidth = 1.dp.toPx(),
                )
                paint.textAlign = Paint.Align.RIGHT
                // Ascent is negative, so subtracting half of ascent plus descent centres the text
                // on the grid line: with an ascent of -10 and a descent of 3, the baseline lands
                // 3.5px below y.
                scope.drawContext.canvas.nativeCanvas.drawText(
                    labels[index],
                    leftPad - 6.dp.toPx(),
                    y - (paint.ascent() + paint.descent()) / 2f,
                    paint,
                )
            }

            if (points.isEmpty()) return
            // The span comes from the first and last points, so the list is read as sorted by
            // date.
            val minEpoch = points.first().date.toEpochDay()
            val maxEpoch = points.last().date.toEpochDay()
            val spanDays = maxEpoch - minEpoch

            // X축 라벨이 겹치지 않도록 "다음에 그릴 수 있는 최소 x 좌표"를 추적한다.
            var minNextLabelX = Float.NEGATIVE_INFINITY
            val labelGap = 4.dp.toPx()

            // 점수 점들의 픽셀 좌표를 구해 선과 원을 그린다.
            val pixels =
                points.map { p ->
                    Offset(
                        dateToX(spanDays, leftPad, rightEdge, minEpoch, p.date),
                        scoreToY(chartBottom, scoreRange, chartTop, p.score),
                    )
                }
            // Each segment joins a pair of consecutive points, so a single point gets no segment
            // and shows only its dot.
            pixels.zipWithNext().forEach { (a, b) ->
                scope.drawLine(
                    color = lineColor,
                    start = a,
                    end = b,
                    strokeWidth = 2.dp.toPx(),
                )
            }
            pixels.forEach { p ->
                scope.drawCircle(
                    color = lineColor,
                    radius = 2.5.dp.toPx(),
                    center = p,
                )
            }

            // 전체 기간을 4일 간격으로 돌면서, 앞 라벨과 겹치지 않을 자리가 있을 때만 눈금과 날짜 라벨을 그린다.
            var day = minEpoch
            // Ticks fall on every fourth day from the first date, so the last date gets a tick
            // only when the span is a multiple of 4.
            while (day <= maxEpoch) {
                val dayDate = LocalDate.ofEpochDay(day)
                val dayLabel = dayDate.dayOfMonth.toString()
                val labelCx = dateToX(spanDays, leftPad, rightEdge, minEpoch, dayDate)
                val halfLabel = paint.measureText(dayLabel) / 2f
                val labelStart = labelCx - halfLabel
                val labelEnd = labelCx + halfLabel
                // A label is drawn only if its left edge clears the right edge of the last drawn
                // label by more than 4dp, and the first label always passes. For example, if the
                // previous label ends at 100px, the next one must start past 104px.
                if (labelStart > minNextLabelX + labelGap) {
                    scope.drawLine(
                        color = gridColor,
                        start = Offset(labelCx, chartBottom),
                        end = Offset(labelCx, chartBottom + 3.dp.toPx()),
                        strokeWidth = 1.dp.toPx(),
                    )
                    paint.textAlign = Paint.Align.CENTER
                    scope.drawContext.canvas.nativeCanvas.drawText(
                        dayLabel,
                        labelCx,
                        scope.size.height - paint.descent(),
                        paint,
                    )
                    // A skipped label leaves the marker unchanged, so later labels are checked
                    // against the last label that was actually shown.
                    minNextLabelX = labelEnd
                }
                day += 4
            }
        }
    }
}
