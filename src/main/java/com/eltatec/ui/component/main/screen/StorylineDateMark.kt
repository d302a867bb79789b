/*
 * Pairs an id with a date-time as a comparable value.
 */
package com.eltatec.ui.component.main.screen

import java.time.LocalDateTime

data class StorylineDateMark constructor(
    val id: String,
    val date: LocalDateTime
) {
    /**
     * Equality uses only id and date, the same fields the generated hashCode uses.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StorylineDateMark) return false
        if (id != other.id) return false
        if (date != other.date) return false
        return true
    }
}
