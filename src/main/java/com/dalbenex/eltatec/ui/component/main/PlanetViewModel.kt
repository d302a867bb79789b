package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.utils.ContentBusinessTime
import java.time.LocalDate
import java.time.format.DateTimeFormatter

internal fun eventKey(response: EventResponse): String {
    // Without an event code, position and time together form the key.
    return response.eventCode.ifBlank {
        "${response.latitude}|${response.longitude}|${response.eventTime}"
    }
}

internal fun flattenUnifiedPublication(root: ContentItem): ArrayList<ContentItem> {
    val items = ArrayList<ContentItem>()
    val seen = LinkedHashSet<String>()

    fun append(item: ContentItem) {
        // Skips blank codes. The seen set stops repeats and series cycles, so the first visit
        // wins. Output is depth-first: each item comes before its members, in sequence order.
        if (item.contentCode.isBlank() || !seen.add(item.contentCode)) return
        items.add(item)
        item.series?.members
            ?.sortedBy { it.sequence }
            ?.forEach { member -> append(member.content) }
    }

    append(root)
    return items
}

/**
 * Replaces squares in [existingByDate] by id with the [incoming] ones and files each
 * incoming square under every date of its time window.
 */
internal fun mergeSquaresByDate(
    existingByDate: Map<String, List<Square>>,
    incoming: ArrayList<Square>,
    fallbackDate: LocalDate,
): Map<String, List<Square>> {
    if (incoming.isEmpty()) return existingByDate
    val incomingIds = incoming.map { it.id }.toSet()
    // Removing incoming ids from every date first means a square whose window changed is no longer
    // listed under its old dates. Dates left without squares stay as keys with empty lists.
    val merged = existingByDate
        .mapValues { (_, squares) -> squares.filterNot { it.id in incomingIds } }
        .toMutableMap()
    incoming
        .flatMap { square ->
            val time = square.displayTime ?: square.createTime
            val date = ContentBusinessTime.parseDate(time) ?: fallbackDate
            val contentTime = square.contentTime
            // A square with its own content time is anchored at the fallback date
            val dates = contentTime.toDates(if (square.contentTime != null) fallbackDate else date)
            dates.map { it to square }
        }
        .groupBy({ it.first }, { it.second })
        .forEach { (date, squares) ->
            val key = date.format(DateTimeFormatter.ISO_LOCAL_DATE)
            val byId = linkedMapOf<Int, Square>()
            merged[key].orEmpty().forEach { byId[it.id] = it }
            // A later square with the same id replaces an earlier one but keeps its position.
            squares.forEach { byId[it.id] = it }
            merged[key] = byId.values.toList()
        }
    return merged
}
