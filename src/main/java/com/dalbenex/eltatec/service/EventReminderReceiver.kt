/*
 * Turns a reminder alarm into a notification. onReceive ignores other actions and intents without
 * a "key" extra. Under the EventReminderScheduler lock it loads the stored reminders, saves them
 * back without the matched one, and only then decides whether to show it. It shows the reminder
 * only when the privacy and login check passes, the reminder's account equals the stored
 * active_account, the expiry has not passed and canShowReminders allows it.
 */
package com.dalbenex.eltatec.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dalbenex.eltatec.R

/**
 * Target of the alarms EventReminderScheduler sets (action com.dalbenex.eltatec.EVENT_REMINDER):
 * shows the stored reminder on the "event_reminders" channel, tagged with its key and id 0 as
 * cancelAll expects, and drops the record once it has fired.
 */
class EventReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.dalbenex.eltatec.EVENT_REMINDER") return
        val key = intent.getStringExtra("key") ?: return
        // Loading, filtering and saving happen as one step with respect to any other code that
        // synchronizes on the same object.
        synchronized(EventReminderScheduler) {
            val reminders = EventReminderScheduler.loadReminders(context)
            val reminder = reminders.firstOrNull { it.key == key } ?: return
            // Only the account still active may see its reminders, and not after the event.
            val activeAccount = context.getSharedPreferences("event_reminders", Context.MODE_PRIVATE)
                .getString("active_account", "")
            // The reminder is removed before the checks below, so one that fails them is dropped
            // for good rather than kept.
            EventReminderScheduler.saveReminders(context, reminders.filterNot { it.key == key })
            // Expiry is inclusive: a reminder that fires exactly at its expiry still shows.
            if (!EventReminderScheduler.isPrivacyAgreedAndLoggedIn() ||
                reminder.accountCode != activeAccount ||
                System.currentTimeMillis() > reminder.expiry
            ) return
            val notifications = context.getSystemService(NotificationManager::class.java)!!
            // The channel is created on first use, so it exists before canShowReminders is asked
            // and before notify.
            if (notifications.getNotificationChannel("event_reminders") == null) {
                notifications.createNotificationChannel(
                    NotificationChannel(
                        "event_reminders",
                        context.getString(R.string.event_reminder_channel),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
            }
            if (!EventReminderScheduler.canShowReminders(context)) return
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val notification = NotificationCompat.Builder(context, "event_reminders")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(reminder.content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(reminder.content))
                .setAutoCancel(true)
                .setContentIntent(
                    launch?.let {
                        // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder share one
                        // PendingIntent. A null launch intent leaves the notification with no tap
                        // action.
                        PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    }
                )
                .build()
            // Failures from notify, such as a missing notification permission, are swallowed.
            runCatching { NotificationManagerCompat.from(context).notify(key, 0, notification) }
        }
    }
}
