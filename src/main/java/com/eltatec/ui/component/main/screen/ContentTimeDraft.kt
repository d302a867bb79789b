package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.ContentTime
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** Драфт правки времени поста. */
data class ContentTimeDraft(
    /**
     * Исходное время поста; null для поста без контент-времени.
     */
    val original: ContentTime?,
    val start: Long,
    val fuzzLevel: Int = 3,
    val duration: Long = 7200L,
    val pinnedRangeStart: Long? = null,
) {
    /**
     * Derived from start on every read, so changing start or duration moves end with it.
     */
    val end: Long get() = start + duration

    /**
     * A draft with no original always counts as changed. A missing Point fuzzLevel compares as 3,
     * matching the default here.
     */
    val unchanged: Boolean
        get() = when (val orig = original) {
            is ContentTime.Point ->
                start == orig.timestamp && fuzzLevel == (orig.fuzzLevel ?: 3)
            is ContentTime.Range -> start == orig.startTime && end == orig.endTime
            null -> false
        }

    /**
     * Because && binds tighter than ||, a start at least 60 s after time is pinned whatever
     * pinnedRangeStart holds.
     */
    fun isPinnedAt(time: Long): Boolean =
        pinnedRangeStart != null && pinnedRangeStart == start && (end > time || original is ContentTime.Range) ||
            start - time >= 60L

    /**
     * Pinned edits need an interval still open after max(start, time) and at most 5529600 s (64
     * days) long.
     */
    fun canSaveAt(time: Long): Boolean =
        unchanged || !isPinnedAt(time) ||
            duration > 0L && end > maxOf(start, time) &&
            end - maxOf(start, time) <= 5529600L

    /**
     * Время дня из пикера задаёт конец интервала на дату [date]; если оно не позже [start],
     * берётся то же время следующего дня.
     */
    fun withTimeOfDay(time: LocalTime, date: LocalDate, zone: ZoneId): ContentTimeDraft {
        val candidate = date.atTime(time).atZone(zone).toEpochSecond()
        // Example: start at 23:00 and a picked 01:00 on the same date gives next-day 01:00, so
        // duration is 7200.
        val newEnd = if (candidate <= start) {
            date.plusDays(1).atTime(time).atZone(zone).toEpochSecond()
        } else {
            candidate
        }
        return copy(duration = newEnd - start)
    }

    /**
     * Переносит начало на [start]; оно закрепляется как начало диапазона, только если [start]
     * не меньше чем на минуту позже [now].
     */
    fun withPinnedStart(start: Long, now: Long): ContentTimeDraft = copy(
        start = start,
        pinnedRangeStart =
            if (start - now >= 60L) start else null,
    )

    companion object
}
