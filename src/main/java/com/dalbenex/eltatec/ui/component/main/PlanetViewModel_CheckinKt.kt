/*
 * Builds and trims a map of check-ins in which each key is an ISO local date string and each value
 * is that day's check-in list. mergeCheckinsByDate folds a batch of incoming check-ins into an
 * existing map and moves each check-in code to the days it now belongs to. filterEntriesNearDate
 * narrows such a map to a window of days around a date.
 */
@file:JvmName("PlanetViewModel_CheckinKt")

package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.data.model.websocket.ContentTime
import com.dalbenex.eltatec.utils.ContentBusinessTime
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

// Keeps only the entries whose ISO date key lies within 8 days of [around].
fun filterEntriesNearDate(
    map: Map<String, List<CheckinDetail>>,
    around: LocalDate
): LinkedHashMap<String, List<CheckinDetail>> {
    val linkedHashMap = LinkedHashMap<String, List<CheckinDetail>>()
    for ((str, value) in map) {
        val date: LocalDate? = runCatching {
            LocalDate.parse(str, DateTimeFormatter.ISO_LOCAL_DATE)
        }.getOrNull()
        // The window is inclusive on both sides, so it covers 17 days: a key 8 days from around is
        // kept and a key 9 days away is dropped. Keys that do not parse as ISO dates are dropped,
        // and the input's order is kept.
        if (date != null && Math.abs(ChronoUnit.DAYS.between(around, date)) <= 8) {
            linkedHashMap[str] = value
        }
    }
    return linkedHashMap
}

fun mergeCheckinsByDate(
    existing: Map<String, List<CheckinDetail>>,
    list: ArrayList<CheckinDetail>,
    fallbackDate: LocalDate
): Map<String, List<CheckinDetail>> {
    // An empty batch returns the existing map itself, not a copy.
    if (list.isEmpty()) {
        return existing
    }
    // Each incoming code is removed from every existing day first, so a check-in whose day changed
    // does not stay under its old day. Days left empty stay in the map as empty lists.
    val set: Set<String> = list.map { it.checkinCode }.toSet()
    val linkedHashMap: LinkedHashMap<String, List<CheckinDetail>> = LinkedHashMap(existing.size)
    for ((key, value) in existing) {
        linkedHashMap[key] = value.filterNot { set.contains(it.checkinCode) }
    }
    val merged = LinkedHashMap(linkedHashMap)
    val pairs = ArrayList<Pair<String, CheckinDetail>>()
    for (checkin in list) {
        // Without a content time, the day comes from the publish (or create) time.
        val date: LocalDate = if (checkin.contentTime == null) {
            val dateStr: String = checkin.contentTime?.let {
                Instant.ofEpochSecond(it.anchor).atZone(ContentTime.BUSINESS_ZONE).toLocalDate().toString()
            } ?: ContentBusinessTime.parseDate(checkin.publishTime ?: checkin.createTime)?.format(
                DateTimeFormatter.ISO_LOCAL_DATE
            ) ?: fallbackDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
            // The day string comes from parsing publishTime, or createTime when publishTime is
            // null, and falls back to fallbackDate when parsing gives null; it is then parsed back
            // into a LocalDate.
            LocalDate.parse(dateStr)
        } else {
            // When a content time is present, the base day handed to toDates is fallbackDate.
            fallbackDate
        }
        // One check-in can be listed under several days, because it gets one pair for each date
        // that toDates returns.
        for (localDate: LocalDate in checkin.contentTime.toDates(date)) {
            pairs.add(localDate.toString() to checkin)
        }
    }
    val byDate = pairs.groupBy({ it.first }, { it.second })
    for ((localDate2, checkinsForDay) in byDate) {
        val dayMap = LinkedHashMap<String, CheckinDetail>()
        // The existing check-ins go in first and the incoming ones after, all keyed by code. A
        // code repeated in the batch for the same day keeps only its last check-in, in the slot of
        // its first occurrence. Days not yet in the map are appended at its end.
        for (checkin in (merged[localDate2] ?: emptyList())) dayMap[checkin.checkinCode] = checkin
        for (checkin in checkinsForDay) dayMap[checkin.checkinCode] = checkin
        merged[localDate2] = dayMap.values.toList()
    }
    return merged
}
