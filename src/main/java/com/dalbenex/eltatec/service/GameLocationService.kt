/*
 * Runs the foreground location service for a game session. On start it checks location permission
 * and privacy agreement, then enters the foreground with the shared game notification and acquires
 * precise game tracking as the `GameBackground` consumer. It also sets a process-wide `running`
 * flag. `onDestroy` undoes these steps and hands the notification back to
 * `GameActivityNotifications`, which keeps or cancels it depending on its notice. Every start
 * returns `START_NOT_STICKY`, so the system does not restart the service after killing it.
 */
package com.dalbenex.eltatec.service

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.LocationConsumer
import com.dalbenex.eltatec.location.LocationDiagnostics
import com.dalbenex.eltatec.location.LocationTrackingMode
import com.dalbenex.eltatec.utils.LocationCoordinator
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@AndroidEntryPoint
class GameLocationService : Hilt_GameLocationService() {
    @Inject lateinit var gameNotifications: GameActivityNotifications
    @Inject lateinit var locationManager: AppLocationManager

    /**
     * Started only; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If either check fails, the service stops before entering the foreground or acquiring
        // location.
        if (!LocationCoordinator.hasLocationPermission(this) || !locationManager.state.value.isPrivacyPolicyAgreed) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            val notifications = getSystemService(NotificationManager::class.java)!!
            val notification = gameNotifications.buildNotification()
            // Set before `startForeground`, so any later update from `GameActivityNotifications`
            // reposts the foreground notification instead of cancelling it.
            gameNotifications.foregroundActive = true
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
            // Acquired only after the foreground start succeeded; `onDestroy` releases the same
            // consumer.
            locationManager.acquire(LocationConsumer.GameBackground, LocationTrackingMode.PreciseGame)
            // Becomes true only once foreground start and location acquisition have both
            // succeeded.
            _running.value = true
            LocationDiagnostics.log("game", "service_started", "mode=PreciseGame")
            // 快照通知状态，供远程诊断查看。
            // Diagnostics is best-effort and must never abort the foreground location service.
            runCatching {
                val channel = notifications.getNotificationChannel(CHANNEL_ID)
                LocationDiagnostics.log(
                    "game",
                    "notification_state",
                    "appEnabled=${notifications.areNotificationsEnabled()} " +
                        "channelImportance=${channel?.importance} " +
                        "lockscreenVisibility=${channel?.lockscreenVisibility}"
                )
            }
        } catch (error: RuntimeException) {
            LocationDiagnostics.log("game", "service_failed", LocationDiagnostics.describeError(error))
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        _running.value = false
        locationManager.release(LocationConsumer.GameBackground)
        // The foreground notification is removed first; the update two lines down reposts it if a
        // session notice is still active, or leaves it cancelled.
        stopForeground(STOP_FOREGROUND_REMOVE)
        gameNotifications.foregroundActive = false
        gameNotifications.updateNotification()
        LocationDiagnostics.log("game", "service_stopped", "released=GameBackground")
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "GameActivity"
        /**
         * Also used as the request code of the notification's content `PendingIntent`.
         */
        const val NOTIFICATION_ID = 0x29B
        const val EXTRA_SESSION_ID = "game_activity_session_id"
        /**
         * Kept in the companion so the state outlives any single service instance and can be
         * observed without binding; it is exposed read-only as `running`.
         */
        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running.asStateFlow()
    }
}
