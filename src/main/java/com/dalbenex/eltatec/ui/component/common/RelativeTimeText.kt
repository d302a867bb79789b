/*
 * Turns a "yyyy-MM-dd HH:mm:ss" timestamp string into a localized relative label such as minutes
 * or hours ago. A produceState coroutine, restarted whenever the input string changes, republishes
 * the current time and then sleeps until the label could next change. The label comes from
 * DateTimeUtils.toRelativeTimeSpan, whose span is mapped onto string resources.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.utils.DateTimeUtils
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

@Composable
fun rememberRelativeTimeText(time: String): String {
    val tickPeriodMs = 60_000L
    val rawTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    // Elapsed time below this offset is waited out in one step; past it, wakeups fall on whole
    // tick periods counted from this offset.
    val tolerance = 337_500L
    val currentTime by produceState(
        initialValue = LocalDateTime.now(),
        key1 = time
    ) {
        // A string that fails to parse gives null, and the loop then simply waits one tick period
        // each time.
        val publishTime = runCatching { LocalDateTime.parse(time.trim(), rawTimeFormatter) }.getOrNull()
        while (true) {
            val now = LocalDateTime.now()
            value = now
            // Wait until the displayed relative text can next change
            val delayMs = publishTime?.let { publish ->
                val elapsedMs = Duration.between(publish, now).toMillis()
                when {
                    // For a publish time more than one tick ahead, this waits until it is exactly
                    // one tick ahead: an elapsed time of -150000 gives a delay of 90000. The
                    // coerceIn below caps every delay at one tick and keeps it at least 1 ms.
                    elapsedMs < -tickPeriodMs -> -tickPeriodMs - elapsedMs
                    // An elapsed time of 400000 skips this branch and reaches the next one:
                    // (400000 - 337500) mod 60000 = 2500, so the delay is 57500, waking at
                    // tolerance plus two ticks.
                    elapsedMs < tolerance -> tolerance - elapsedMs
                    else -> tickPeriodMs - Math.floorMod(elapsedMs - tolerance, tickPeriodMs)
                }.coerceIn(1L, tickPeriodMs)
            } ?: tickPeriodMs
            delay(delayMs)
        }
    }

    // Unknown, meaning unparseable or otherwise unclassified input, shows the same text as
    // JustNow.
    return when (val span = DateTimeUtils.toRelativeTimeSpan(time, currentTime, "yyyy-MM-dd HH:mm:ss")) {
        is DateTimeUtils.RelativeTimeSpan.JustNow,
        is DateTimeUtils.RelativeTimeSpan.Unknown -> EltaTecApplication.context.getString(R.string.time_just_now)
        is DateTimeUtils.RelativeTimeSpan.Minutes -> {
            EltaTecApplication.context.getString(R.string.time_minutes_ago, span.value)
        }
        is DateTimeUtils.RelativeTimeSpan.Hours -> EltaTecApplication.context.getString(R.string.time_hours_ago, span.value)
        is DateTimeUtils.RelativeTimeSpan.Days -> EltaTecApplication.context.getString(R.string.time_days_ago, span.value)
        is DateTimeUtils.RelativeTimeSpan.Months -> EltaTecApplication.context.getString(R.string.time_monthos_ago, span.value)
        is DateTimeUtils.RelativeTimeSpan.Years -> EltaTecApplication.context.getString(R.string.time_year_ago, span.value)
        is DateTimeUtils.RelativeTimeSpan.Soon -> EltaTecApplication.context.getString(R.string.time_soon)
    }
}
