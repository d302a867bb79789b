/*
 * Outgoing content-time request whose constructor throws IllegalArgumentException on invalid
 * values, so every instance is ready to serialize.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.annotations.JsonAdapter
import java.util.UUID
import kotlin.text.Charsets

@JsonAdapter(ContentTimeRequestAdapter::class)
data class ContentTimeRequest(
    val contentTime: ContentTimeEdit,
    val requestId: String = UUID.randomUUID().toString(),
    val resolutionRatio: String? = null,
) {
    init {
        require(requestId.isNotBlank())
        // The limit counts UTF-8 bytes, not characters; a default UUID string is 36 bytes.
        require(requestId.toByteArray(Charsets.UTF_8).size <= 64)
        when (val value = contentTime) {
            is ContentTimeEdit.Point -> require(value.fuzzLevel in 1..6)
            is ContentTimeEdit.Range -> {
                // With startTime 0, endTime 5_529_600 passes, while 5_529_601, or an endTime equal
                // to startTime, fails.
                require(
                    value.endTime > value.startTime &&
                        value.endTime - value.startTime <= ContentTime.MAX_RANGE_SECONDS
                )
            }
        }
    }
}
