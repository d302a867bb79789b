package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.TimelineResponse

/** Supplies the list's size or, for variant 2, its timeline presentation rows. */
class TimelineRowsSupplier(private val items: List<*>, private val variant: Int,) : () -> Any {
    override fun invoke(): Any = when (variant) {
        2 -> {
            // Repeated entries get an occurrence suffix so that row keys stay unique.
            val occurrences = LinkedHashMap<String, Int>()
            var previousLabel: String? = null
            items.map { item ->
                val response = item as TimelineResponse
                // Fields are joined with the unit separator so that text inside one field does not
                // merge with the next.
                val baseKey = listOf(response.time, response.eventType, response.`object`, response.event,).joinToString("\u001f",)
                // The first occurrence gets suffix 0, and a third identical entry gets suffix 2.
                val occurrence = occurrences.getOrDefault(baseKey, 0)
                occurrences[baseKey] = occurrence + 1
                val label = timelineGroupKey(response)
                // The label shows only on the first row of each consecutive run. A label that
                // reappears after a different one shows again.
                val showsGroupLabel = previousLabel != label
                val row = TimelinePresentationRow("$baseKey\u001f$occurrence", response, showsGroupLabel,)
                previousLabel = label
                row
            }
        }
        else -> items.size
    }
}
