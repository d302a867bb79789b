/*
 * Click handler for the event dialog. invoke() always dismisses and hides the dialog first, then
 * branches on actionMode. Modes below 2 build a reminder, arm a wake-up alarm and store it through
 * EventReminderScheduler, all while holding a lock on that object, and report the outcome through
 * mainViewModel.showMessage. Any other mode sends the remark to the event service instead.
 */
package com.eltatec.ui.component.main.screen

import android.app.AlarmManager
import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.service.EventReminder
import com.dalbenex.eltatec.service.EventReminderScheduler
import com.dalbenex.eltatec.service.computeFireTime
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue

import java.time.Instant
import java.time.ZoneId

/**
 * Closes the event dialog, then either schedules a reminder (modes 0 and 1)
 * or submits the remark for the event.
 */
class ScheduleEventReminderAction(
    val onDismiss: () -> Unit,
    val actionMode: Int,
    val mainViewModel: MainViewModel,
    val planetViewModel: PlanetViewModel,
    val eventCode: String,
    val remark: String,
    val dialogVisible: MutableState<Boolean>,
    val userState: State<*>
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        dialogVisible.value = false
        if (actionMode < 2) {
            val context = EltaTecApplication.context
            val userCode = (userState.value as User).userCode
            val event = mainViewModel.eventDetail
            // Mode 0 gives day 1 and mode 1 gives day 2. The day feeds computeFireTime and is
            // stored in the reminder.
            val day = actionMode + 1
            // Locking on the scheduler keeps the checks, the alarm and the load-filter-save of the
            // stored list together against other code that locks the same object.
            val messageRes = synchronized(EventReminderScheduler) {
                when {
                    !EventReminderScheduler.isPrivacyAgreedAndLoggedIn() -> R.string.operation_failed
                    // The reminder is refused unless the account stored under active_account in
                    // the event_reminders preferences equals this user's code.
                    context.getSharedPreferences("event_reminders", Context.MODE_PRIVATE)
                        .getString("active_account", "")
                        .orEmpty() != userCode -> R.string.operation_failed

                    else -> {
                        val now = Instant.now()
                        // A null fire time leaves the block early with reminder_not_today, before
                        // the blank-code and permission checks.
                        val fireTime = computeFireTime(event.eventTime, day, now)
                            ?: return@synchronized R.string.reminder_not_today
                        when {
                            userCode.isBlank() || event.eventCode.isBlank() -> R.string.operation_failed
                            !EventReminderScheduler.canShowReminders(context) -> R.string.reminder_permission_required
                            else -> {
                                // The last field is the fire time moved forward by day calendar
                                // days in the Asia/Shanghai zone; for example, day 2 adds two days
                                // there.
                                val reminder = EventReminder(
                                    userCode,
                                    event.eventCode,
                                    event.eventContent,
                                    day,
                                    fireTime.toEpochMilli(),
                                    fireTime.atZone(ZoneId.of("Asia/Shanghai")).plusDays(day.toLong()).toInstant()
                                        .toEpochMilli()
                                )
                                try {
                                    context.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
                                        AlarmManager.RTC_WAKEUP,
                                        reminder.fireAt,
                                        EventReminderScheduler.createReminderIntent(context, reminder)
                                    )
                                    // The new reminder goes first, and any stored one with the
                                    // same key is dropped, so scheduling again replaces an entry
                                    // rather than adding a duplicate.
                                    EventReminderScheduler.saveReminders(
                                        context,
                                        arrayListOf(reminder) + EventReminderScheduler.loadReminders(context)
                                            .filterNot { it.key == reminder.key })
                                    R.string.eltatec_reminder_scheduled
                                } catch (error: Throwable) {
                                    // Any Throwable from arming the alarm or saving the list turns
                                    // into operation_failed instead of propagating.
                                    R.string.operation_failed
                                }
                            }
                        }
                    }
                }
            }
            // Only the scheduled message carries the Check cue; every other result passes null.
            mainViewModel.showMessage(
                messageRes,
                if (messageRes == R.string.eltatec_reminder_scheduled) InterfaceSoundCue.Check else null
            )
        } else {
            planetViewModel.eventService.submitRemark(eventCode, remark)
        }
    }
}
