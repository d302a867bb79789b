package com.eltatec.ui.component.main.screen

import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import com.dalbenex.eltatec.data.model.websocket.ContentTime
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.PI
import kotlin.math.sin
import kotlin.time.Duration as KDuration
import kotlinx.coroutines.delay

/** The activity grid's days follow the business zone. */
internal val composerBusinessZone: ZoneId = ContentTime.BUSINESS_ZONE

/**
 * Waits for each business-day change after [today] and reports the new day; runs until cancelled.
 */
internal suspend fun observeComposerBusinessDay(today: LocalDate, onDayChanged: (LocalDate) -> Unit) {
    var current = today
    while (true) {
        val now = java.time.ZonedDateTime.now(composerBusinessZone)
        val nextMidnight = now.toLocalDate().plusDays(1).atStartOfDay(composerBusinessZone)
        delay(Duration.between(now, nextMidnight).toMillis().coerceAtLeast(1L))
        val day = LocalDate.now(composerBusinessZone)
        if (day != current) {
            current = day
            onDayChanged(day)
        }
    }
}

/**
 * Motif outlines in a 24x24 box: 18 regular motifs, then two per season. The artwork is not in the
 * sources; each motif is a plain placeholder diamond.
 */
internal val composerMotifPaths: List<String> = List(26) { "M12,2 L22,12 L12,22 L2,12 Z" }

/** The clock the grid's motion runs on, in seconds. */
internal fun composerTimelineSeconds(): Double = SystemClock.uptimeMillis() / 1000.0

/** One frame of the grid's gentle bob: a vertical shift (of the height), scales, a tilt and the cycle's fraction. */
internal class ComposerMotion(
    val translationRatio: Float,
    val horizontalScale: Float,
    val verticalScale: Float,
    val rotationDegrees: Float,
    val transition: Float,
)

/** The bob at [sequence]: one up-and-down cycle per second of sequence. */
internal fun composerUpDownMotion(sequence: KDuration): ComposerMotion {
    val transition = (sequence.inWholeMilliseconds % 1000L) / 1000f
    val wave = sin(2 * PI * transition).toFloat()
    return ComposerMotion(
        translationRatio = wave * 0.01f,
        horizontalScale = 1f - wave * 0.005f,
        verticalScale = 1f + wave * 0.005f,
        rotationDegrees = 0f,
        transition = transition,
    )
}

/**
 * Draws a decorated day's motif in its cell of a 16 x 16 grid; the cell comes from the date, so a
 * day keeps its place. Undecorated days draw nothing.
 */
internal fun DrawScope.composerDecorationAt(
    decoration: ComposerDecoration,
    motifPaths: List<Path>,
    sequence: KDuration,
    transition: Float,
    tint: Color,
) {
    if (!decoration.decorated) return
    val cell = Math.floorMod(decoration.date.toEpochDay(), 256L).toInt()
    val cellSize = size.width / 16f
    val center = Offset(
        (cell % 16 + 0.5f + decoration.offsetX) * cellSize,
        (cell / 16 + 0.5f + decoration.offsetY) * cellSize,
    )
    val path = motifPaths[decoration.motif.coerceIn(0, motifPaths.lastIndex)]
    withTransform({
        translate(center.x - 12f, center.y - 12f)
        rotate(decoration.rotation, pivot = Offset(12f, 12f))
        scale(cellSize / 24f, cellSize / 24f, pivot = Offset(12f, 12f))
    }) {
        drawPath(path, tint)
    }
}
