/*
 * Parses date and time strings into local values in the Asia/Shanghai zone.
 */
package com.dalbenex.eltatec.utils

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object ContentBusinessTime {
    val zone: ZoneId = ZoneId.of("Asia/Shanghai")

    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun parseDateTime(value: String?): LocalDateTime? {
        // Null, empty or whitespace-only input returns null before any parsing.
        val raw = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching { LocalDateTime.parse(raw, formatter) }.getOrNull()
            ?: runCatching {
                OffsetDateTime.parse(raw).atZoneSameInstant(zone).toLocalDateTime()
            }.getOrNull()
    }

    fun parseDate(value: String?): LocalDate? {
        return parseDateTime(value)?.toLocalDate()
            ?: value?.trim()
                ?.takeIf { it.length == 10 }
                ?.let { raw -> runCatching { LocalDate.parse(raw) }.getOrNull() }
    }
}
