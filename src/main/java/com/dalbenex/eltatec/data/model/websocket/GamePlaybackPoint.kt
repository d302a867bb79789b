/*
 * Records one user's coordinates at a timestamp kept as a raw string, which is parsed only when
 * asked.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.time.DateTimeException
import java.time.Instant
import java.time.OffsetDateTime

data class GamePlaybackPoint(
    val locationId: String,
    val userCode: String,
    val lat: Double,
    val lng: Double,
    val time: String,
    val segmentId: String = "",
    val teamVersion: Long = -1,
    val breakBefore: Boolean = false
) {
    /**
     * Parses time with OffsetDateTime.parse. Text that it rejects returns null instead of
     * throwing.
     */
    fun getInstant(): Instant? = try {
        OffsetDateTime.parse(time).toInstant()
    } catch (e: DateTimeException) {
        null
    }
}
