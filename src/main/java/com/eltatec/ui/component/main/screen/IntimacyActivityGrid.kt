/*
 * Draws the last 256 days ending today as a square grid whose cells are shaded by each day's
 * summed score, and shows the selected day's date and score in a panel under it. Score changes are
 * summed by date, then mapped onto a list of days running from oldest to today. A tap turns a cell
 * position back into a date and passes it to onDaySelected. The caller sends the choice back
 * through selectedDay, and a spring animation then scales and fades in a highlight around that
 * cell. The list of days is rebuilt when the business-zone date changes at midnight.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.TimelineScoreChange
import com.dalbenex.eltatec.data.model.websocket.ContentTime
import com.dalbenex.eltatec.ui.component.common.AnimatedDateText
import com.dalbenex.eltatec.ui.component.common.AnimatedNumericText
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.fontFamilySimplifedChinese
import com.dalbenex.eltatec.ui.component.theme.ShortSoundEffectPlayer
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.warmAccent
import com.dalbenex.eltatec.utils.ContentBusinessTime
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlin.math.ceil
import kotlin.math.sqrt
import kotlinx.coroutines.delay

@Composable
fun IntimacyActivityGrid(
    timelineScoreChanges: List<TimelineScoreChange>,
    selectedDay: LocalDate?,
    onDaySelected: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // 按日期汇总分数（日期key为 "yyyy-MM-dd" 格式）
    val scoreByDateKey = remember(timelineScoreChanges) {
        // Entries whose date fails to parse are dropped. Keys are ISO `yyyy-MM-dd` strings from
        // LocalDate.toString. With duplicate dates, the scores of that day are summed.
        timelineScoreChanges.mapNotNull { change ->
            val day = ContentBusinessTime.parseDate(change.date) ?: return@mapNotNull null
            day.toString() to change.score
        }.groupBy({ it.first }, { it.second }).mapValues { (_, scores) -> scores.sum() }
    }
    // Emits the current business-zone date, then sleeps until the next midnight in that zone and
    // loops. The delay is forced to at least 1 ms so a clock already past midnight cannot give a
    // zero or negative wait. Each new value re-keys the remembered day list.
    val today = produceState(initialValue = LocalDate.now(ContentTime.BUSINESS_ZONE)) {
        while (true) {
            value = LocalDate.now(ContentTime.BUSINESS_ZONE)
            val midnight = value.plusDays(1).atStartOfDay(ContentTime.BUSINESS_ZONE).toInstant()
            val delayMillis = Duration.between(Instant.now(), midnight).toMillis().coerceAtLeast(1L)
            delay(delayMillis)
        }
    }.value

    // Index 0 is 255 days ago and index 255 is today, so with 16 columns the oldest day sits
    // top-left and today bottom-right. Days with no entry keep a null score and are drawn as
    // outlines.
    val days = remember(scoreByDateKey, today) {
        (256 - 1 downTo 0).map { daysAgo ->
            val day = today.minusDays(daysAgo.toLong())
            ActivityGridDay(
                date = day,
                score = scoreByDateKey[day.toString()],
            )
        }
    }
    // The reference is the largest single change, not the per-day sum, so a day whose sum goes
    // past it reaches full opacity. An empty list or one with only scores below 1 gives 1.0.
    val scoreReferenceMax = remember(timelineScoreChanges) {
        (timelineScoreChanges.maxOfOrNull { it.score } ?: 0.0).coerceAtLeast(1.0)
    }
    // indexOfFirst returns -1 for a date outside the 256-day window, and takeIf turns that into
    // null, which counts as no selection.
    val selectedDateIndex = selectedDay?.let { selected ->
        days.indexOfFirst { it.date == selected }.takeIf { it >= 0 }
    }
    val selectionLayerIndex = remember { mutableStateOf<Int?>(null) }
    val selectionProgress = remember { Animatable(0f) }
    // This local shadows the selectedDay parameter and holds the grid entry with its score. It is
    // null when nothing is selected or the date lies outside the window.
    val selectedDay = selectedDateIndex?.let(days::getOrNull)
    val textColor = MaterialTheme.colorScheme.onBackground
    val gridPanelTypography = MaterialTheme.typography.bodyLarge.copy(
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
    val activeColor = MaterialTheme.colorScheme.warmAccent

    // Runs once when the grid enters composition and preloads the tick sound through the
    // application context.
    LaunchedEffect(Unit) {
        ShortSoundEffectPlayer.preloadAsset(context.applicationContext.applicationContext, "tick.wav")
    }
    // When a cell is selected, the layer index is set before the spring runs, so the highlight
    // appears on the new cell and grows there. When the selection is cleared, the index is kept
    // until the fade-out ends, so the highlight shrinks away on the cell it was on.
    LaunchedEffect(selectedDateIndex) {
        if (selectedDateIndex != null) {
            selectionLayerIndex.value = selectedDateIndex
            selectionProgress.animateTo(1f, FcMotion.springSpec(FcMotion.Movement.Medium, FcMotion.Bounce.Gentle))
        } else {
            selectionProgress.animateTo(0f, FcMotion.springSpec(FcMotion.Movement.Medium, FcMotion.Bounce.Gentle))
            selectionLayerIndex.value = null
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(FcSpacing.extraLine),
    ) {
        // aspectRatio keeps the panel square. Padding comes before pointerInput, so tap offsets
        // and the Canvas both measure the same padded inner area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(
                    color = textColor.copy(alpha = 0.03f),
                    shape = createSquircleShape(FcRadii.card),
                )
                .padding(FcSpacing.gridSeam)
                .pointerInput(days) {
                    // Worked example: 256 days give 16 columns. On a 320 px side each cell is 20
                    // px, so a tap at (45, 310) lands on column 2, row 15, which is index 242,
                    // thirteen days before today.
                    detectTapGestures(
                        onTap = { offset ->
                            // 网格为正方形，列数取天数的平方根
                            val columns = ceil(sqrt(days.size.toDouble())).toInt()
                            if (columns <= 0 || size.width <= 0 || size.height <= 0) return@detectTapGestures
                            val column = (offset.x / (size.width.toFloat() / columns)).toInt()
                            val row = (offset.y / (size.height.toFloat() / columns)).toInt()
                            if (column !in 0 until columns || row !in 0 until columns) return@detectTapGestures
                            val tappedDay = days.getOrNull(row * columns + column) ?: return@detectTapGestures
                            onDaySelected(tappedDay.date)
                        },
                    )
                },
        ) {
            // Reading the animated value here lets the Canvas lambda capture the current frame's
            // progress.
            val progress = selectionProgress.value
            Canvas(modifier = Modifier.fillMaxSize()) {
                val columns = ceil(sqrt(days.size.toDouble())).toInt()
                if (columns <= 0) return@Canvas
                // With a 400 px side, cells are 25 px, the gap is 1.6 px and the outline is 0.6
                // px. Each cell is inset by half the gap, so it is drawn 23.4 px wide.
                val cellSize = size.minDimension / columns
                val gap = size.minDimension * 0.004f
                val strokeWidth = size.minDimension * 0.0015f
                val emptyColor = textColor.copy(alpha = 0.18f)
                val cellCornerRadius = CornerRadius(cellSize * 0.12f)

                days.forEachIndexed { index, day ->
                    val column = index % columns
                    val row = index / columns
                    val score = day.score
                    drawRoundRect(
                        color = if (score != null) {
                            // Any day that has an entry is filled, even with a zero or negative
                            // total. scoreLevelFraction gives such a day the lowest opacity, 0.10.
                            activeColor.copy(alpha = scoreLevelFraction(score, scoreReferenceMax))
                        } else {
                            emptyColor
                        },
                        topLeft = Offset(column * cellSize + gap / 2f, row * cellSize + gap / 2f),
                        size = Size(cellSize - gap, cellSize - gap),
                        cornerRadius = cellCornerRadius,
                        style = if (score != null) {
                            Fill
                        } else {
                            Stroke(width = strokeWidth)
                        },
                    )
                }

                // 选中格子的高亮层，随动画进度放大并淡入
                val selectedIndex = selectionLayerIndex.value ?: return@Canvas
                // This guards against a layer index left over from a longer day list.
                if (selectedIndex !in days.indices) return@Canvas
                val clampedProgress = progress.coerceIn(0f, 1f)
                val selectedColumn = selectedIndex % columns
                val selectedRow = selectedIndex / columns
                // The highlight grows from the cell's drawn size to 1.4 times that size as
                // progress goes to 1, for example from 23.4 px to 32.76 px. It stays centred on
                // the cell, and its alpha follows the progress.
                val highlightSize = (cellSize - gap) * (1f + 0.4f * clampedProgress)
                val centerX = selectedColumn * cellSize + cellSize / 2f
                val centerY = selectedRow * cellSize + cellSize / 2f
                drawRoundRect(
                    color = textColor.copy(alpha = clampedProgress),
                    topLeft = Offset(centerX - highlightSize / 2f, centerY - highlightSize / 2f),
                    size = Size(highlightSize, highlightSize),
                    cornerRadius = CornerRadius(highlightSize * 0.12f),
                    style = Stroke(width = strokeWidth * 1.6f),
                )
            }
        }
        // Cross-fades the detail panel whenever the resolved day changes. When nothing is
        // selected, it shows a prompt string in place of the date and score row.
        BlurReplaceAnimatedContent(
            targetState = selectedDay,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FcSpacing.pageMargin),
            contentAlignment = Alignment.CenterStart,
            label = "intimacyActivityDetail",
            contentKey = { it },
            animationSpec = FcMotion.springSpec(FcMotion.Movement.Small),
        ) { day ->
            if (day == null) {
                Text(
                    text = stringResource(R.string.chat_intimacy_select_day),
                    color = textColor,
                    style = gridPanelTypography,
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam),
                ) {
                    AnimatedDateText(
                        date = day.date,
                        skeleton = "MMMdEEE",
                        color = textColor,
                        style = gridPanelTypography,
                        family = fontFamilySimplifedChinese,
                    )
                    // The weighted spacer pushes the score to the end of the row.
                    Spacer(modifier = Modifier.weight(1f))
                    val scoreValue = day.score ?: 0.0
                    // A whole-number total prints without decimals, so 3.0 shows as "+3", while
                    // 2.5 shows as "+2.5". A day without an entry shows "+0".
                    val scoreText = if (scoreValue == scoreValue.toInt().toDouble()) "+${scoreValue.toInt()}" else "+%.1f".format(scoreValue)
                    AnimatedNumericText(
                        text = scoreText,
                        value = day.score ?: 0.0,
                        color = activeColor,
                        style = gridPanelTypography,
                        fontFamily = fontFamilySimplifedChinese,
                    )
                }
            }
        }
    }
}

/**
 * Turns a score into one of five fixed opacity levels by its ratio to scoreRange. For example, a
 * score of 3 against 10 gives a ratio of 0.3, which falls in the second quarter and returns 0.55.
 * Scores at or above the range clamp to a ratio of 1 and give full opacity.
 */
fun scoreLevelFraction(score: Double, scoreRange: Double): Float {
    // A zero or negative score still gets a faint fill, so it stays distinct from an empty
    // outlined day.
    if (score <= 0.0) return 0.10f
    val ratio = (score / scoreRange).coerceIn(0.0, 1.0)
    return when {
        ratio < 0.25 -> 0.30f
        ratio < 0.50 -> 0.55f
        ratio < 0.75 -> 0.80f
        else -> 1f
    }
}
