package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.InfluenceRecord
import java.time.LocalDate

/** One day of the influence chart. */
data class InfluenceChartPoint(val date: LocalDate, val score: Double)

/** The influence score over time: records whose time does not start with a date are left out. */
@Composable
fun InfluenceChart(influenceRecords: List<InfluenceRecord>) {
    val points = remember(influenceRecords) {
        influenceRecords.mapNotNull { record ->
            runCatching { LocalDate.parse(record.time.take(10)) }.getOrNull()
                ?.let { InfluenceChartPoint(it, record.influence.toDouble()) }
        }.sortedBy { it.date }
    }
    val scoreRange = 0.0..(points.maxOfOrNull { it.score } ?: 0.0).coerceAtLeast(1.0)
    val drawer = InfluenceChartDrawer(
        scoreRange,
        points,
        MaterialTheme.colorScheme.onSurface,
        MaterialTheme.colorScheme.primary,
    )
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(160.dp)
            .semantics { contentDescription = points.joinToString { PlanetScreenLambda(0)(it) as String } },
        onDraw = drawer,
    )
}

/** The y of [score]: the range's start sits on [chartBottom], its end on [chartTop]. */
internal fun scoreToY(chartBottom: Float, scoreRange: ClosedFloatingPointRange<Double>, chartTop: Float, score: Double): Float {
    val fraction = (score - scoreRange.start) / (scoreRange.endInclusive - scoreRange.start)
    return chartBottom - (fraction * (chartBottom - chartTop)).toFloat()
}

/** The x of [date] between [leftPad] and [rightEdge]; a one-day span puts it in the middle. */
internal fun dateToX(spanDays: Long, leftPad: Float, rightEdge: Float, minEpoch: Long, date: LocalDate): Float {
    if (spanDays <= 0) return (leftPad + rightEdge) / 2f
    return leftPad + (date.toEpochDay() - minEpoch).toFloat() / spanDays * (rightEdge - leftPad)
}
