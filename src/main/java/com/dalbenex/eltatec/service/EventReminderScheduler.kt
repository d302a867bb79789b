/*
 * Keeps a JSON list of event reminders in private shared preferences and mirrors it with
 * AlarmManager broadcasts to EventReminderReceiver. scheduleForAccount is the main entry point. It
 * checks privacy consent and login through LocalData, drops records that are no longer pending for
 * the account, rewrites the stored list, and re-arms each remaining alarm only when notifications
 * can be shown. createReminderIntent builds the PendingIntent used both to set and to cancel
 * alarms, so both sides get a matching intent. cancelAll and scheduleForAccount are synchronized
 * on this object, so a wipe and a reschedule cannot interleave.
 */
package com.dalbenex.eltatec.service

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.dalbenex.eltatec.data.local.LocalData

/**
 * 维护当前登录账号的活动提醒记录及其 AlarmManager 闹钟。
 */
object EventReminderScheduler {
    private const val PREF_NAME = "event_reminders"
    private const val RECORDS_KEY = "records"
    private const val ACTIVE_ACCOUNT_KEY = "active_account"
    private val gson = Gson()

    /**
     * Any failure while parsing the stored value makes the whole load return an empty list instead
     * of throwing. Records that fail isComplete are dropped without notice.
     */
    fun loadReminders(context: Context): List<EventReminder> {
        return runCatching {
            gson.fromJson(
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getString(RECORDS_KEY, "[]"),
                Array<EventReminder>::class.java
            ).filter { it.isComplete() }
        }.getOrDefault(emptyList())
    }

    /**
     * Replaces the whole stored list, and apply writes it asynchronously.
     */
    fun saveReminders(context: Context, reminders: List<EventReminder>) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(RECORDS_KEY, gson.toJson(reminders))
            .apply()
    }

    /**
     * 仅在隐私协议已同意且存在登录态时才允许保存提醒或设置闹钟。
     */
    fun isPrivacyAgreedAndLoggedIn(): Boolean {
        // A blank access token counts as logged out even when consent is recorded.
        val localData = LocalData()
        val agreed = localData.getMigratedPreferences()
            .getBoolean("privacy_policy_agreed", false)
        return agreed && localData.accessToken.isNotBlank()
    }

    /**
     * Three gates apply: on Android 13 and later POST_NOTIFICATIONS must be granted, app
     * notifications must be enabled, and the "event_reminders" channel must not be
     * IMPORTANCE_NONE. A missing channel gives null importance, which passes the last check.
     */
    fun canShowReminders(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false
        }
        return context.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel("event_reminders")
            ?.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun createReminderIntent(
        context: Context,
        reminder: EventReminder
    ): PendingIntent {
        val intent = Intent(context, EventReminderReceiver::class.java)
            .setAction("com.dalbenex.eltatec.EVENT_REMINDER")
            .setData(
                Uri.Builder()
                    .scheme("eltatec-reminder")
                    .authority("event")
                    .appendPath(reminder.accountCode)
                    .appendPath(reminder.eventCode)
                    .appendPath(reminder.daysBefore.toString())
                    .build()
            )
            .putExtra("key", reminder.key)
            .putExtra("fireAt", reminder.fireAt)
        // FLAG_UPDATE_CURRENT replaces the key and fireAt extras on an existing matching
        // PendingIntent.
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    @Synchronized
    fun cancelAll(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        // For every stored record, this cancels its alarm and its notification, which is tagged
        // with the reminder key and uses id 0.
        for (reminder in loadReminders(context)) {
            alarmManager.cancel(createReminderIntent(context, reminder))
            NotificationManagerCompat.from(context)
                .cancel(reminder.key, 0)
        }
        // This also clears still-active notifications on the reminder channel, including ones
        // whose record is no longer stored.
        val staleNotifications = context.getSystemService(NotificationManager::class.java)!!
            .activeNotifications
            .filter {
                it.notification.channelId == "event_reminders"
            }
        for (notification in staleNotifications) {
            context.getSystemService(NotificationManager::class.java)!!
                .cancel(notification.tag, notification.id)
        }
        // Removes both the records and the active account key.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * 保留当前账号仍待触发的提醒，取消其余闹钟；可展示通知时为保留的提醒重新设置闹钟。
     */
    @Synchronized
    fun scheduleForAccount(context: Context, accountCode: String) {
        // Without consent or login, everything is wiped, including other accounts' records.
        if (!isPrivacyAgreedAndLoggedIn()) {
            cancelAll(context)
            return
        }
        // A blank account returns early and leaves alarms and records untouched.
        if (accountCode.isBlank()) return
        val now = System.currentTimeMillis()
        val records = loadReminders(context)
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        // Records for other accounts, or whose time has passed, are removed from storage below.
        val futureRecords =
            records.filter { it.isScheduledAfter(now, accountCode) }
        val canPresent = canShowReminders(context)
        // 无法展示通知或不再需要的提醒，取消其闹钟
        for (reminder in records) {
            if (
                !canPresent ||
                !reminder.isScheduledAfter(now, accountCode)
            ) {
                alarmManager.cancel(createReminderIntent(context, reminder))
            }
        }
        // The active account is stored even when no reminder can be presented.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putString(ACTIVE_ACCOUNT_KEY, accountCode).apply()
        saveReminders(context, futureRecords)
        // When notifications cannot be shown, the kept records stay saved, so a later call can arm
        // them.
        if (!canPresent) return
        for (reminder in futureRecords) {
            // A failure to set one alarm is swallowed, so the remaining alarms are still set.
            // setAndAllowWhileIdle is inexact but may fire during doze.
            runCatching {
                context.getSystemService(AlarmManager::class.java)!!
                    .setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        reminder.fireAt,
                        createReminderIntent(context, reminder)
                    )
            }
        }
    }
}
