/*
 * Builds the playback summary line by joining with " · " a date part taken from the script's start
 * and end, the caller's formatted distance and the caption note, leaving out any part that is
 * missing. Dates are read in the device's default time zone.
 */
@file:JvmName("PlaybackSubtitleKt")

package com.dalbenex.eltatec.ui.component.main.screen.playback

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Summary line: date or date range (or date and time), distance and caption note. */
internal fun buildSummary(
    script: PlaybackScript,
    locale: Locale = Locale.getDefault(),
    distanceText: (Double) -> String,
): String {
    val zone = TimeZone.getDefault()
    return buildList {
        // Chinese locales get their own month-day pattern, and every other locale gets "MMM d".
        val monthDay = SimpleDateFormat(if (locale.language == "zh") "M月d日" else "MMM d", locale)
            .also { it.timeZone = zone }
        script.start?.let { from ->
            val to = script.end
            // Same-day comparison uses a locale-neutral yyyy-MM-dd string in the same zone, so
            // 09:00 and 17:00 on one date count as one day.
            val sameDay = to != null && to > from &&
                SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).also { it.timeZone = zone }
                    .let { format -> format.format(Date(from)) == format.format(Date(to)) }
            // A range is shown only when the end is later and on another day; a null, equal or
            // earlier end gives date plus start time.
            if (to != null && to > from && !sameDay) {
                add("${monthDay.format(Date(from))} – ${monthDay.format(Date(to))}")
            } else {
                add(monthDay.format(Date(from)))
                add(
                    DateFormat.getTimeInstance(DateFormat.SHORT, locale)
                        .also { it.timeZone = zone }.format(Date(from)),
                )
            }
        }
        // A zero distance, whether overridden or from a path of fewer than two points, is left
        // out.
        if (script.showDistance && script.distance > 0) add(distanceText(script.distance))
        if (script.captionNote.isNotBlank()) add(script.captionNote)
    }.joinToString(" · ")
}
