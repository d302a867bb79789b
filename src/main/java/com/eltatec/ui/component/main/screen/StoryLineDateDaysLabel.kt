package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dalbenex.eltatec.data.model.User
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Shows how many days the contact has existed (null when unknown or in the future) and the timeline size. */
@Composable
internal fun StoryLineDateDaysLabel(user: State<User>) {
    val dateStr = user.value.contactCreateTime
    var daysSince: Long? = null
    if (!dateStr.isNullOrBlank()) {
        // The text must match yyyy-MM-dd HH:mm:ss exactly. Any other format gives null instead of
        // throwing, so no day count is shown.
        val date = runCatching {
            LocalDateTime.parse(dateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        }.getOrNull()
        if (date != null) {
            // This counts whole days only, so a contact created 36 hours ago gives 1.
            val days = ChronoUnit.DAYS.between(date, LocalDateTime.now())
            // A creation time later than now gives a negative count. That count is dropped, so
            // daysSince stays null.
            if (days >= 0L) {
                daysSince = days
            }
        }
    }
    RelationshipConnectionSummary(daysSince, user.value.timeline.size)
}
