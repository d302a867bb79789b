/*
 * Keeps one ongoing notification in step with the running game session that the home feed reports.
 * `bind` merges the home notification list with the location manager state and reduces them to at
 * most one `GameActivityNotice`. Each distinct result is stored in `notice`, then
 * `updateNotification` either posts `buildNotification()` or cancels the notification.
 * `GameLocationService` uses the same builder, id and channel for its foreground notification and
 * toggles `foregroundActive`, so a running service keeps the notification posted even when no
 * session is shown.
 */
package com.dalbenex.eltatec.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleCoroutineScope
import com.dalbenex.eltatec.R
import com.eltatec.ui.component.main.screen.formatStatusLabel
import com.dalbenex.eltatec.data.model.websocket.HomeNotification
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.LocationDiagnostics
import com.dalbenex.eltatec.ui.component.main.MainActivity
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Singleton
class GameActivityNotifications @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val locationManager: AppLocationManager
) {
    /**
     * Looked up from the context on every access instead of being cached.
     */
    private val notifications get() = context.getSystemService(NotificationManager::class.java)!!
    /**
     * Latest result of the `bind` pipeline; null means no running session is shown, and
     * `buildNotification` then falls back to generic texts.
     */
    private var notice: GameActivityNotice? = null
    /**
     * Set by `GameLocationService` while it runs in the foreground, so `updateNotification` never
     * cancels the notification that service depends on.
     */
    var foregroundActive = false

    // The scope of the activity the notice follows; clearing it when that activity finishes drops the notice.
    var boundScope: LifecycleCoroutineScope? = null
        set(value) {
            field = value
            // Only the field is cleared; the visible notification stays as it is until the next
            // `updateNotification` call.
            if (value == null) notice = null
        }

    fun bind(scope: LifecycleCoroutineScope, items: StateFlow<List<HomeNotification>>) {
        boundScope = scope
        // The collection lives in the given scope, so it ends with that scope's lifecycle.
        scope.launch {
            // Re-evaluates whenever either the list or the location state changes, always pairing
            // the latest value of each.
            combine(items, locationManager.state) { list, state ->
                if (!state.isPrivacyPolicyAgreed) return@combine null
                // Only the first match counts: if two running game activities are in the list, the
                // earlier one is shown. Entries with a blank session id are skipped.
                list.firstOrNull {
                    it.kind == "game_activity" &&
                        it.activity?.status == "running" &&
                        it.activity.sessionId.isNotBlank()
                }?.let {
                    // The filter above already guarantees a non-null activity; this only restates
                    // that for the compiler.
                    val activity = requireNotNull(it.activity)
                    GameActivityNotice(
                        sessionId = activity.sessionId,
                        chapter = activity.currentChapterIndex,
                        title = it.entity.name,
                        locationDenied = !state.hasUsableLocationPermission,
                        status = activity.status
                    )
                }
            }
                .distinctUntilChanged()
                .collect {
                    notice = it
                    updateNotification()
                }
        }
    }

    fun buildNotification(): Notification {
        // Runs before every build so the channel exists before `notify` or `startForeground`;
        // re-creating an existing channel keeps its user-chosen importance.
        notifications.createNotificationChannel(
            NotificationChannel(
                GameLocationService.CHANNEL_ID,
                context.getString(R.string.game_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        val value = notice
        // Precedence: no notice gives the fallback title, and missing location permission
        // overrides the game title.
        val title = when {
            value == null -> context.getString(R.string.game_notification_fallback)
            value.locationDenied -> context.getString(R.string.game_location_denied)
            else -> value.title
        }
        val content = value?.let {
            formatStatusLabel(
                shareCount = it.chapter,
                status = it.status,
                context = context
            )
        } ?: context.getString(R.string.game_notification_channel_description)
        val intent = Intent(context, MainActivity::class.java).apply {
            // With both flags, a `MainActivity` already on top receives the intent instead of a
            // new instance being created.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The session id extra is present only when a notice exists.
            value?.let { putExtra(GameLocationService.EXTRA_SESSION_ID, it.sessionId) }
        }
        return NotificationCompat.Builder(context, GameLocationService.CHANNEL_ID)
            .setSmallIcon(R.drawable.status_google_travel)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    GameLocationService.NOTIFICATION_ID,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    fun updateNotification() {
        runCatching {
            // Example: notice null but foregroundActive true still posts the fallback notification
            // and does not cancel it.
            if (notice != null || foregroundActive) {
                notifications.notify(GameLocationService.NOTIFICATION_ID, buildNotification())
            } else {
                notifications.cancel(GameLocationService.NOTIFICATION_ID)
            }
        }.onFailure {
            LocationDiagnostics.log("game", "notification_failed", "error=${it::class.java.simpleName}")
        }
    }
}
