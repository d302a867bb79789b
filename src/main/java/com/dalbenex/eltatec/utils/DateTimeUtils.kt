/*
 * Turns timestamp strings into coarse relative-time buckets. parseDateTime reads one fixed
 * pattern. toRelativeTimeSpan parses with a pattern the caller supplies, measures the gap up to
 * now, and steps through future, just now, minutes, hours, years, months and days, returning the
 * first bucket that fits.
 */
package com.dalbenex.eltatec.utils

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.max

object DateTimeUtils {

    sealed class RelativeTimeSpan {
        object Soon : RelativeTimeSpan()
        object JustNow : RelativeTimeSpan()
        data class Minutes(val value: Int) : RelativeTimeSpan()
        data class Hours(val value: Int) : RelativeTimeSpan()
        data class Days(val value: Int) : RelativeTimeSpan()
        data class Months(val value: Int) : RelativeTimeSpan()
        data class Years(val value: Int) : RelativeTimeSpan()
        object Unknown : RelativeTimeSpan()
    }

    fun parseDateTime(text: String): LocalDateTime {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        return LocalDateTime.parse(text, formatter)
    }

    /**
     * Returns Unknown when the text is null, blank or does not match timeFormat. The gap is target
     * to now, so past times give positive values.
     */
    fun toRelativeTimeSpan(createTime: String?, now: LocalDateTime, timeFormat: String): RelativeTimeSpan {
        if (createTime.isNullOrBlank()) return RelativeTimeSpan.Unknown

        val targetTime: LocalDateTime = runCatching {
            LocalDateTime.parse(createTime.trim(), DateTimeFormatter.ofPattern(timeFormat))
        }.getOrNull() ?: return RelativeTimeSpan.Unknown

        val duration = Duration.between(targetTime, now)

        // 1. 超过 60 秒的未来时间视为"即将"
        val secondsDiff = duration.seconds
        if (secondsDiff < -60L) return RelativeTimeSpan.Soon

        // 2. 不足 337.5 秒统一输出"刚刚"
        val millisDiff = duration.toMillis()
        // The limit is 45000 × 7.5 = 337500 ms. Any gap from −60 s up to about 337 s lands here,
        // including times up to a minute in the future.
        if (millisDiff < 45000L * 7.5) return RelativeTimeSpan.JustNow

        // 3. 省略所有毫秒计算，直接按秒单位向下取整
        val totalMinutes = secondsDiff / 60L
        // Minutes are floored from whole seconds, so 400 s gives 6. From 337.5 s to 359 s this
        // still yields 5.
        if (totalMinutes < 60L) return RelativeTimeSpan.Minutes(totalMinutes.toInt())

        val totalHours = totalMinutes / 60L
        // 90000 s is 1500 minutes, or 25 hours, so it skips this return and moves to calendar-date
        // handling.
        if (totalHours < 24L) return RelativeTimeSpan.Hours(totalHours.toInt())

        // 4. 日级以上动态计算，强制自然日期差值，不足 1 天按 1 天返回
        val targetDate: LocalDate = targetTime.toLocalDate()
        val curDate: LocalDate = now.toLocalDate()
        // From here on, whole calendar dates are compared and clock times are ignored. Years win
        // over months, and months are counted in total.
        val datePeriod: Period? = runCatching { Period.between(targetDate, curDate) }.getOrNull()

        if (datePeriod != null) {
            // 优先比对年限跨度
            if (datePeriod.years >= 1) {
                return RelativeTimeSpan.Years(datePeriod.years)
            }
            // 按总月数判断，为 0 时落入日
            val totalMonths = datePeriod.toTotalMonths().toInt()
            if (totalMonths >= 1) {
                return RelativeTimeSpan.Months(totalMonths)
            }
        }

        // 兜底：不足1月，直接通过日历日差值取整，至少为 1
        val totalDays = ChronoUnit.DAYS.between(targetDate, curDate).toInt()
        // Monday 01:00 to Tuesday 02:00 is 25 hours and one calendar day, giving 1. The max keeps
        // the result at 1 or more when the dates differ by less.
        return RelativeTimeSpan.Days(max(1, totalDays))
    }
}
