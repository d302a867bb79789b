package com.eltatec.ui.component.main.screen

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

data class ScheduledPublishDraft(val time: Instant) {
    /**
     * Counts calendar days in zone rather than 24-hour spans, clamped to 0 when time precedes
     * previous; 23:30 to 00:10 the next day gives 1.
     */
    fun daysSince(previous: Instant, zone: ZoneId): Long {
        val previousDate = previous.atZone(zone).toLocalDate()
        val selectedDate = time.atZone(zone).toLocalDate()
        return ChronoUnit.DAYS.between(previousDate, selectedDate).coerceAtLeast(0L)
    }

    /**
     * Keeps the wall-clock time in zone and changes only the date.
     */
    fun withDate(day: LocalDate, zone: ZoneId): ScheduledPublishDraft {
        val localTime = time.atZone(zone).toLocalTime()
        return ScheduledPublishDraft(day.atTime(localTime).atZone(zone).toInstant())
    }

    companion object {
        /**
         * A non-null previousTime wins; otherwise tomorrow at the next full hour, so 14:20 gives
         * 15:00 tomorrow.
         */
        fun ofNextHour(
            previousTime: Instant?,
            now: Instant,
            zone: ZoneId
        ): ScheduledPublishDraft {
            val nowTime = now.atZone(zone)
            val nextHour = nowTime.truncatedTo(ChronoUnit.HOURS).plusHours(1).toLocalTime()
            val selectedTime = previousTime ?: nowTime.toLocalDate()
                .plusDays(1)
                .atTime(nextHour)
                .atZone(zone)
                .toInstant()
            return ScheduledPublishDraft(selectedTime)
        }
    }
}
