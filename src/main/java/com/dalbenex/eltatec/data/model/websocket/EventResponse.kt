/*
 * Carries one event's display, location and timing fields, with defaults so absent fields come out
 * empty or null, and is Serializable so it can be passed as a whole. The participation check
 * depends on participationEndTime, which prefers an explicit offset end time and otherwise derives
 * one from the start time plus the duration in the business zone.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.data.model.DynamicLayout
import java.io.Serializable
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

data class EventResponse(
    val entryType: String = "map",
    val gameId: String? = null,
    val icon: String = "",
    val labelColor: String = "",
    val summary: String = "",
    val iconEffect: String = "",
    val iconAnimation: PlanetIconAnimation? = null,
    val eventCode: String = "",
    val eventContent: String = "",
    val eventDetail: DynamicLayout? = null,
    val eventTime: String = "",        // 开始时间（业务时区，yyyy-MM-dd HH:mm:ss）
    val eventDuration: Int = 0,        // 持续分钟数
    val userCode: String = "",
    val groupCode: String = "",
    val latitude: String = "",
    val longitude: String = "",
    val coordSystem: String = "",
    val setItem: String = "",
    val eventCenterLatitude: String = "",
    val eventCenterLongitude: String = "",
    val radius: String = "",
    val outlineColor: String = "",
    val endTime: String? = null,
    val canParticipate: Boolean? = null,
    val playNotice: GamePlayNotice? = null,
    val isSeen: Boolean? = null,
) : Serializable
{
    fun isChapterActivity(): Boolean = entryType == "chapters"

    /** The event's page is asked for by its code, so a marker without one links nowhere. */
    fun isLinkValid(): Boolean = eventCode.isNotBlank()

    fun isParticipationAvailable(now: Instant = Instant.now()): Boolean {
        // For chapter entries a non-null canParticipate decides alone, even if the end time has
        // passed.
        if (isChapterActivity()) canParticipate?.let { return it }
        if (canParticipate == false) return false
        // Here canParticipate is null or true, so an unknown end time means participation is open.
        val end = participationEndTime() ?: return canParticipate != false
        // An end equal to now already counts as closed.
        return end.isAfter(now)
    }

    fun participationEndTime(): Instant? {
        endTime
            ?.takeIf { it.isNotBlank() }
            ?.let { raw ->
                val parsed = try {
                    // Only strings carrying an offset parse here; a malformed endTime falls
                    // through to the derived end rather than returning null.
                    OffsetDateTime.parse(raw).toInstant()
                } catch (_: DateTimeParseException) {
                    null
                }
                parsed?.let { return it }
            }
        return try {
            // For example, a start of 10:00:00 with a duration of 90 ends at 11:30:00 business
            // time; a blank or malformed eventTime gives null.
            LocalDateTime.parse(eventTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .atZone(ContentTime.BUSINESS_ZONE)
                .toInstant()
                .plusSeconds(eventDuration.toLong() * 60)
        } catch (_: DateTimeParseException) {
            null
        }
    }
}
