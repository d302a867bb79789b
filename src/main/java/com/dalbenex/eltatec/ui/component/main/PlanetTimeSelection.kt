/*
 * Locates a time center as a sampled now shifted by whole days, unless a fixed center overrides
 * it, and reads that center's date in the business zone.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.ContentTime
import java.time.Instant
import java.time.LocalDate

internal data class PlanetTimeSelection(val sampledNow: Instant = Instant.now(), val dayOffset: Long = 0, val fixedCenter: Instant? = null) {
    val dialDayOffset get() = dayOffset
    val center: Instant get() = fixedCenter ?: sampledNow.plusSeconds(dayOffset * 86_400)
    val date: LocalDate get() = center.atZone(ContentTime.BUSINESS_ZONE).toLocalDate()
    /**
     * Rounds the day difference half away from zero, so 1.5 days gives 2 and -1.5 gives -2, while
     * target stays the fixed center.
     */
    companion object { fun dayOffsetBetween(target: Instant, baseline: Instant): PlanetTimeSelection = PlanetTimeSelection(baseline, ((target.toEpochMilli() - baseline.toEpochMilli()) / 86_400_000.0).let { if (it >= 0) kotlin.math.floor(it + .5) else kotlin.math.ceil(it - .5) }.toLong(), target) }
}
