/*
 * Models a content time as a single instant or a closed span of epoch seconds, serialized through
 * ContentTimeAdapter. Day checks and timeline positions build half-open windows in the business
 * zone and reduce both shapes to one second.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.annotations.JsonAdapter
import java.io.Serializable
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@JsonAdapter(ContentTimeAdapter::class)
sealed interface ContentTime : Serializable {
    /**
     * Start second for both shapes: a Point's timestamp or a Range's startTime.
     */
    val anchor: Long
        get() = when (this) {
            is Point -> timestamp
            is Range -> startTime
        }

    data class Point(
        val timestamp: Long,
        val fuzzLevel: Int? = null,
    ) : ContentTime

    data class Range(
        val startTime: Long,
        val endTime: Long,
    ) : ContentTime

    /**
     * The window is half-open: a Point exactly at upper misses, while a Range ending exactly at
     * lower still counts.
     */
    fun intersects(lower: Long, upper: Long): Boolean = when (this) {
        is Point -> timestamp >= lower && timestamp < upper
        is Range -> startTime < upper && endTime >= lower
    }

    fun intersects(day: LocalDate): Boolean = intersects(
        lower = day.atStartOfDay(BUSINESS_ZONE).toEpochSecond(),
        upper = day.plusDays(1).atStartOfDay(BUSINESS_ZONE).toEpochSecond(),
    )

    /**
     * Range 取当前时间限制在区间内的秒数；Point 取其时间戳。
     */
    fun timelineSecond(now: Long = Instant.now().epochSecond): Long = when (this) {
        is Point -> timestamp
        is Range -> now.coerceIn(startTime, endTime)
    }

    companion object {
        // 64 天
        const val MAX_RANGE_SECONDS = 5_529_600L

        val BUSINESS_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
    }
}
