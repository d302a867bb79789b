/*
 * Turns a picked hour or minute into a new content time draft and then hides the picker. With
 * useDate set, the picked value and the other fields of originalTime form a local time that
 * withTimeOfDay places on the date in dateState and in zoneId. Without it, the picked field
 * replaces the same field of baseTime, and that epoch second is pinned as the start together with
 * the current time. The instance returns Unit.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Applies a picked hour (kind 0) or minute (other kinds) to the content time draft and closes the picker.
 */
class ContentTimePickerLambda(
    val useDate: Boolean,
    val originalTime: ZonedDateTime,
    val zoneId: ZoneId,
    val baseTime: ZonedDateTime,
    val draftState: MutableState<ContentTimeDraft>,
    val dateState: MutableState<LocalDate>,
    val pickerVisible: MutableState<Boolean>,
    val pickerKind: Int,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        // A pickerKind of 0 treats the argument as an hour. Every other value treats it as a
        // minute.
        when (pickerKind) {
            0 -> { val hour = p1 as Int
                        draftState.value =
                            if (useDate) {
                                // The original minute and second are kept. For example, an
                                // originalTime of 10:25:40 with a picked 14 gives 14:25:40 on the
                                // selected date. LocalTime.of throws for an hour outside 0..23.
                                draftState.value.withTimeOfDay(
                                        LocalTime.of(hour, originalTime.minute, originalTime.second),
                                        dateState.value,
                                        zoneId,
                                    )
                            } else {
                                // withHour keeps the date, minute, second and zone of baseTime.
                                // For example, 09:30 with a picked 18 becomes 18:30 on the same
                                // day before it is converted to epoch seconds.
                                draftState.value.withPinnedStart(
                                        start = baseTime.withHour(hour).toEpochSecond(),
                                        now = Instant.now().epochSecond,
                                    )
                            }
                        // The picker is hidden only after the draft is written. A failed cast or
                        // an out-of-range value throws first and leaves the picker open.
                        pickerVisible.value = false
                        return Unit
            }
            else -> { val minute = p1 as Int
                        draftState.value =
                            if (useDate) {
                                draftState.value.withTimeOfDay(
                                        LocalTime.of(originalTime.hour, minute, originalTime.second),
                                        dateState.value,
                                        zoneId,
                                    )
                            } else {
                                draftState.value.withPinnedStart(
                                        start = baseTime.withMinute(minute).toEpochSecond(),
                                        now = Instant.now().epochSecond,
                                    )
                            }
                        pickerVisible.value = false
                        return Unit
            }
        }
    }
}
