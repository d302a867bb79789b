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

/** One day's influence score on the chart. */
data class InfluenceChartPoint(val date: LocalDate, val score: Double)

/**
 * Line chart of the influence records, one point per day in date order; a record whose time does
 * not start with an ISO date is left out.
 */
@Composable
fun InfluenceChart(influenceRecords: List<InfluenceRecord>) {
    val points = remember(influenceRecords) {
        influenceRecords
            .mapNotNull { record ->
                runCatching { LocalDate.parse(record.time.take(10)) }.getOrNull()
                    ?.let { InfluenceChartPoint(it, record.influence.toDouble()) }
            }
            // The last record of a day stands for that day.
            .associateBy { it.date }
            .values
            .sortedBy { it.date }
    }
    val low = points.minOfOrNull { it.score } ?: 0.0
    val high = points.maxOfOrNull { it.score } ?: 0.0
    // A flat series still gets a range, so the line sits on the lowest grid line.
    val scoreRange = low..(if (high > low) high else low + 1.0)
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(160.dp)
            .semantics { contentDescription = points.joinToString { PlanetScreenLambda(0)(it) as String } },
        onDraw = InfluenceChartDrawer(
            scoreRange,
            points,
            MaterialTheme.colorScheme.onSurface,
            MaterialTheme.colorScheme.primary,
        ),
    )
}

/** The y of [score] between [chartBottom] (range start) and [chartTop] (range end). */
internal fun scoreToY(
    chartBottom: Float,
    scoreRange: ClosedFloatingPointRange<Double>,
    chartTop: Float,
    score: Double,
): Float {
    val span = scoreRange.endInclusive - scoreRange.start
    val fraction = if (span > 0.0) (score - scoreRange.start) / span else 0.0
    return chartBottom - (chartBottom - chartTop) * fraction.toFloat()
}

/** The x of [date] between [leftPad] (first day) and [rightEdge] (last day); one day sits at the left. */
internal fun dateToX(
    spanDays: Long,
    leftPad: Float,
    rightEdge: Float,
    minEpoch: Long,
    date: LocalDate,
): Float {
    val fraction = if (spanDays > 0L) (date.toEpochDay() - minEpoch).toFloat() / spanDays else 0f
    return leftPad + (rightEdge - leftPad) * fraction
}
