package com.dalbenex.eltatec.service

/**
 * One stored reminder: the account and event it belongs to, the text to show, how many days
 * before the event it fires, when it fires and when it stops being worth showing.
 * Stored as JSON by EventReminderScheduler; a record Gson reads with missing fields fails isComplete().
 */
data class EventReminder(
    val accountCode: String,
    val eventCode: String,
    val content: String,
    val daysBefore: Int,
    val fireAt: Long,
    val expiry: Long
) {
    /** Same account, event and day count give the same key, so rescheduling replaces the record. */
    val key: String
        get() = "$accountCode/$eventCode/$daysBefore"

    @Suppress("SENSELESS_COMPARISON")
    fun isComplete(): Boolean =
        accountCode != null && accountCode.isNotBlank() &&
            eventCode != null && eventCode.isNotBlank() &&
            content != null && daysBefore in 1..2 && fireAt > 0L && expiry >= fireAt

    fun isScheduledAfter(now: Long, account: String): Boolean =
        accountCode == account && fireAt > now
}
