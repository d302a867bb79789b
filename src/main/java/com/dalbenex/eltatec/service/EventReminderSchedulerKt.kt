/*
 * Parses an event time as Asia/Shanghai local time and subtracts whole calendar days to get the
 * reminder instant. For example, an event at 19:30 with daysBefore 2 gives 19:30 Shanghai time two
 * days earlier.
 */
package com.dalbenex.eltatec.service

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 活动时间不带时区，统一按 Asia/Shanghai 解析，返回活动时刻 N（1 或 2）天前的 Instant；
 * 解析失败或不晚于 now 时返回 null。
 */
fun computeFireTime(
    eventTime: String,
    daysBefore: Int,
    now: Instant
): Instant? {
    // Any other offset returns null before parsing.
    if (daysBefore !in 1..2) return null
    return runCatching {
        val eventMoment =
            LocalDateTime.parse(eventTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .atZone(ZoneId.of("Asia/Shanghai"))
        eventMoment.minusDays(daysBefore.toLong()).toInstant()
    }.getOrNull()?.takeIf { it.isAfter(now) }
}
