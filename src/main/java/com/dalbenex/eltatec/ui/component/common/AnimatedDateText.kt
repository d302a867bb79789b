/*
 * Formats a LocalDate with a locale-aware pattern built from the skeleton, then splits the result
 * into keyed runs, one per formatted field or literal stretch, so each run can be drawn as its own
 * text piece. The runs come from SimpleDateFormat's character iterator. Each run is classified,
 * numbered within its kind to form a stable key, and flagged animated when it is a year, month,
 * day or weekday. For Chinese locales a space is forced between the day and the weekday. A Row
 * then draws animated runs with AnimatedTextPart and the rest with StaticTextPart, while the outer
 * Box exposes the joined text as one content description.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign

import com.dalbenex.eltatec.ui.component.theme.FcMotion

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.max
import kotlin.math.min

/**
 * Renders a date with rolling text rather than whole-string crossfades.
 *
 * The caller supplies a skeleton (`yMMdd`, `yMMMd`, etc.). This composable first asks Android
 * for the best locale-aware pattern, then formats the date with it. Stable field keys let changed
 * year/month/day/weekday values roll while unchanged literals and date-segment order stay put.
 */
@Composable
@JvmName("AnimatedDateText_YjqECOQ")
fun AnimatedDateText(
    date: LocalDate,
    skeleton: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    family: FontFamily? = null,
    align: TextAlign? = null,
    alignment: Alignment = Alignment.Center,
) {
    val configuration = LocalConfiguration.current
    // Uses the first configured locale and falls back to the JVM default; it is recomputed only
    // when the configuration object changes.
    val locale = remember(configuration) {
        configuration.locales[0] ?: Locale.getDefault()
    }
    // Captured once while this composable stays in composition, so a later change of the system
    // zone is not picked up here.
    val timeZone = remember { TimeZone.getDefault() }
    val pattern = remember(locale, skeleton) {
        android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton)
    }
    // Midnight of the date in that zone. The formatter uses the same zone, so the printed calendar
    // day matches date.
    val instant = remember(date, timeZone.id) {
        Date.from(date.atStartOfDay(timeZone.toZoneId()).toInstant())
    }
    val presentation = remember(instant, pattern, locale, timeZone.id) {
        val formatter = SimpleDateFormat(pattern, locale)
        formatter.timeZone = timeZone
        val text = formatter.format(instant)
        // Walks the same formatted text as text. Its runs are the longest stretches with identical
        // attribute sets, so its indexes line up with substrings of text.
        val iterator = formatter.formatToCharacterIterator(instant)
        // Counts the parts of each kind seen so far so that keys stay stable across dates with the
        // same pattern, e.g. dd.MM.yyyy yields day:0, literal:0, month:0, literal:1, year:0.
        val occurrences = linkedMapOf<AnimatedDatePartKind, Int>()
        var parts = buildList {
            var start = iterator.beginIndex
            while (start < iterator.endIndex) {
                iterator.setIndex(start)
                // runLimit ends the run of characters that share the current attributes, so each
                // pass consumes exactly one field or literal stretch.
                val end = iterator.runLimit
                @Suppress("UNCHECKED_CAST")
                val fields = iterator.attributes.keys
                    .filterIsInstance<DateFormat.Field>()
                // Prefers the first date field in dateFields order and otherwise takes any other
                // DateFormat field; null means the run carries no field and is a literal such as a
                // separator.
                val field = dateFields.firstOrNull { it in fields } ?: fields.lastOrNull()
                val kind = when (field) {
                    DateFormat.Field.YEAR -> AnimatedDatePartKind.YEAR
                    DateFormat.Field.MONTH -> AnimatedDatePartKind.MONTH
                    DateFormat.Field.DAY_OF_MONTH -> AnimatedDatePartKind.DAY
                    DateFormat.Field.DAY_OF_WEEK -> AnimatedDatePartKind.WEEKDAY
                    null -> AnimatedDatePartKind.LITERAL
                    else -> AnimatedDatePartKind.OTHER
                }
                val occurrence = occurrences[kind] ?: 0
                occurrences[kind] = occurrence + 1
                add(
                    AnimatedDatePart(
                        key = "${kind.name.lowercase()}:$occurrence",
                        text = text.substring(start, end),
                        kind = kind,
                        animated = kind == AnimatedDatePartKind.YEAR ||
                            kind == AnimatedDatePartKind.MONTH ||
                            kind == AnimatedDatePartKind.DAY ||
                            kind == AnimatedDatePartKind.WEEKDAY,
                    ),
                )
                start = end
            }
        }

        // Chinese patterns may join the day and the weekday directly; keep a space between them.
        if (locale.language == Locale.CHINESE.language) {
            // Only the first day part and the first weekday part take part in the spacing check.
            val dayIndex = parts.indexOfFirst { it.kind == AnimatedDatePartKind.DAY }
            val weekdayIndex = parts.indexOfFirst { it.kind == AnimatedDatePartKind.WEEKDAY }
            if (dayIndex >= 0 && weekdayIndex >= 0) {
                val gap = parts.subList(min(dayIndex, weekdayIndex) + 1, max(dayIndex, weekdayIndex))
                // Whitespace in any part strictly between the two already separates them, so
                // nothing is changed.
                val hasSeparator = gap.any { part -> part.text.any { char -> char.isWhitespace() } }
                if (!hasSeparator) {
                    // Copies into a mutable list before editing, because buildList is exposed here
                    // as a read-only List.
                    parts = parts.toMutableList()
                    // Finds the literal closest to the weekday between the two fields by searching
                    // from the weekday toward the day.
                    val literalIndex = if (dayIndex < weekdayIndex) {
                        (weekdayIndex - 1 downTo dayIndex + 1).firstOrNull {
                            parts[it].kind == AnimatedDatePartKind.LITERAL
                        }
                    } else {
                        (weekdayIndex + 1 until dayIndex).firstOrNull {
                            parts[it].kind == AnimatedDatePartKind.LITERAL
                        }
                    }
                    if (literalIndex != null) {
                        val part = parts[literalIndex]
                        // The space always goes on the weekday's side of that literal: at its end
                        // when the day comes first, at its start otherwise.
                        val separatedText = if (dayIndex < weekdayIndex) {
                            "${part.text} "
                        } else {
                            " ${part.text}"
                        }
                        parts[literalIndex] = part.copy(text = separatedText)
                    } else {
                        val dayFirst = dayIndex < weekdayIndex
                        // With no literal between them, a single-space part goes right before
                        // whichever field comes second. Its key is fixed because at most one such
                        // part is ever inserted.
                        val insertIndex = if (dayFirst) weekdayIndex else dayIndex
                        parts.add(
                            insertIndex,
                            AnimatedDatePart(
                                key = "literal:weekday-gap",
                                text = " ",
                                kind = AnimatedDatePartKind.LITERAL,
                                animated = false,
                            ),
                        )
                    }
                }
            }
        }

        // The full text is rebuilt from the parts so that it includes any inserted space, and the
        // content description reads this text.
        AnimatedDatePresentation(parts.joinToString(separator = "") { it.text }, parts)
    }
    val motion = FcMotion

    Box(
        modifier = modifier.semantics(mergeDescendants = true) {
            contentDescription = presentation.text
        },
        contentAlignment = alignment,
    ) {
        Row(
            modifier = Modifier
                .animateContentSize(
                    animationSpec = motion.springSpecWithDefaults(FcMotion.Movement.Small),
                )
                .clearAndSetSemantics { },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // key(part.key) ties composition state to the stable key rather than to the position,
            // so a changed day rolls in place instead of being recreated.
            presentation.parts.forEach { part ->
                key(part.key) {
                    if (part.animated) {
                        AnimatedTextPart(
                            text = part.text,
                            amount = 0.0,
                            color = color,
                            style = style,
                            fontFamily = family,
                            textAlign = align,
                            label = "animatedDateField:${part.key}",
                        )
                    } else {
                        StaticTextPart(
                            text = part.text,
                            color = color,
                            style = style,
                            fontFamily = family,
                            textAlign = align,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Priority order used when a run carries several attributes; only these four fields map to rolling
 * kinds.
 */
@JvmField internal val dateFields = listOf(
    DateFormat.Field.YEAR,
    DateFormat.Field.MONTH,
    DateFormat.Field.DAY_OF_MONTH,
    DateFormat.Field.DAY_OF_WEEK,
)
