package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.ContentTime
import java.time.Instant
import java.time.LocalDate

// Ranges are sampled over eight days on either side of the fallback date.
internal fun ContentTime?.toDates(fallback: LocalDate): List<LocalDate> = when (this) {
    is ContentTime.Point -> listOf(Instant.ofEpochSecond(timestamp).atZone(ContentTime.BUSINESS_ZONE).toLocalDate())
    is ContentTime.Range -> fallback.let { center -> (-8L..8L).map(center::plusDays).filter { intersects(it) } }
    // A null time gives only the fallback. A range keeps only the sampled days it intersects, so
    // the list may be empty.
    null -> listOf(fallback)
}
