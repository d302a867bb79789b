/*
 * Foreground location-sharing service that streams the device position to one chat peer over the
 * app's web socket. onStartCommand checks the share target, permission and privacy consent, shows
 * the foreground notification, acquires continuous tracking and starts one collector on the
 * location manager's state. Each usable snapshot goes through freshness and accuracy checks before
 * it is sent as a "lat,lon" string. The target code is process-wide state in EltaTecApplication;
 * onDestroy sends a final empty payload, then blanks the code and releases tracking.
 */
package com.dalbenex.eltatec.service

import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.SendMessageStruct
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.LocationConsumer
import com.dalbenex.eltatec.location.LocationDiagnostics
import com.dalbenex.eltatec.location.LocationTrackingMode
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.utils.LocationCoordinator
import com.dalbenex.eltatec.utils.LocationSnapshot
import com.dalbenex.eltatec.utils.LocationSnapshotSource

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@AndroidEntryPoint
class LocationSharingService : Hilt_LocationSharingService() {

    /**
     * Used both as the foreground notification id and as the PendingIntent request code.
     */
    private val notificationId = 666
    @Inject
    lateinit var appLocationManager: AppLocationManager

    /**
     * SupervisorJob keeps one failing child from cancelling the scope; collection runs on the main
     * thread and ends when onDestroy cancels the scope.
     */
    private val locationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var locationJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        locationJob?.cancel()
        locationJob = null
        appLocationManager.release(LocationConsumer.ChatSharing)
        locationScope.cancel()
        // Must run before the target code is blanked, because locationSharing sends nothing once
        // the code is empty; the peer receives an empty coordinate payload as the final update.
        locationSharing("")
        EltaTecApplication.locationSharingToCode = ""
        super.onDestroy()
        stopForeground(STOP_FOREGROUND_REMOVE)

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int  {
        // If any precondition fails, the service stops itself, and START_NOT_STICKY keeps the
        // system from recreating it.
        if (EltaTecApplication.locationSharingToCode.isBlank() || !LocationCoordinator.hasLocationPermission(this) || !appLocationManager.state.value.isPrivacyPolicyAgreed) {
            stopSelf()
            return START_NOT_STICKY
        }

        try {
            // startForeground can throw a RuntimeException, for example when a location foreground
            // service is not allowed; the service then logs the error and stops instead of
            // crashing.
            showNotification()
        } catch (e: RuntimeException) {
            LocationDiagnostics.log("sharing", "service_failed", LocationDiagnostics.describeError(e))
            stopSelf()
            return START_NOT_STICKY
        }
        if (LocationCoordinator.hasLocationPermission(this)) {
            appLocationManager.acquire(LocationConsumer.ChatSharing, LocationTrackingMode.Continuous)
            // Repeated start commands reuse the running collector instead of launching a second
            // one.
            if (locationJob == null) {
                locationJob = locationScope.launch {
                    appLocationManager.state.map { state ->
                        state.currentBestLocation.takeIf {
                            // Maps the state to null whenever consent, permission or location
                            // services are missing; null values are skipped below, and
                            // distinctUntilChanged drops consecutive equal values.
                            state.isPrivacyPolicyAgreed &&
                                state.hasUsableLocationPermission &&
                                state.isLocationServiceEnabled
                        }
                    }.distinctUntilChanged().collect { snapshot ->
                        if (snapshot != null) handleLocationSnapshot(snapshot)
                    }
                }
            }
        } else {
            appLocationManager.release(LocationConsumer.ChatSharing)
        }
        // START_STICKY asks the system to recreate the service if it is killed while sharing.
        return START_STICKY
    }

    private fun handleLocationSnapshot(snapshot: LocationSnapshot) {
        // A FRESH snapshot always qualifies here, and a cached one only under the stricter rule
        // below. Both must then pass the 10000 ms freshness check and have an accuracy of 100.0 or
        // less. For example, a fresh fix with accuracy 80 is sent, while a cached fix with
        // accuracy 50 is not.
        val canShare = snapshot.source == LocationSnapshotSource.FRESH ||
            shouldShareFreshCachedLocation(snapshot)
        if (canShare && LocationCoordinator.isFresh(
                snapshot = snapshot,
                maxAgeMillis = 10000L,
            ) && !(snapshot.accuracy > 100.0)
        ) {
            // Payload format is "latitude,longitude" using Kotlin's default Double formatting.
            locationSharing("${snapshot.latitude},${snapshot.longitude}")
        }
    }

    private fun locationSharing(latLon: String) {
        // With no share target the call does nothing, so late snapshots after the target is
        // cleared are dropped.
        if (EltaTecApplication.locationSharingToCode != "") {

            EltaTecApplication.webSocketClient.sendMessage(
                SendMessageStruct(EltaTecApplication.locationSharingToCode, 4, 0, latLon),
                null
            )
        }
    }

    private fun shouldShareFreshCachedLocation(snapshot: LocationSnapshot): Boolean {
        // A cached snapshot qualifies only if it passes isFresh with a 5000 ms limit, its age is
        // not negative (so a timestamp after now is rejected), and its accuracy is 20.0 or less.
        return LocationCoordinator.isFresh(
            snapshot = snapshot,
            maxAgeMillis = 5000L,
        ) && LocationCoordinator.ageMillis(
            snapshot = snapshot,
            now = System.currentTimeMillis(),
        ) >= 0L && snapshot.accuracy <= 20.0
        }

    private fun showNotification() {

        // Launcher-style intent that brings MainActivity forward, reusing or resetting the
        // existing task when the notification is tapped.
        val intentMainLanding = Intent(Intent.ACTION_MAIN)
        intentMainLanding.addCategory(Intent.CATEGORY_LAUNCHER)
        intentMainLanding.component = ComponentName(packageName, MainActivity::class.java.name)
        intentMainLanding.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        // The PendingIntent is immutable from Android 12 on and mutable below it;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent that has the same request
        // code.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                EltaTecApplication.context,
                notificationId,
                intentMainLanding,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                EltaTecApplication.context,
                notificationId,
                intentMainLanding,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        }
        val notificationBuilder = NotificationCompat.Builder(
            this@LocationSharingService, getString(R.string.channelId)
        ).setContentTitle(getString(R.string.locationSharing))
            .setContentText(getString(R.string.locationSharingSummary))
            .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.locationSharingSummary)))
            .setSmallIcon(R.drawable.notification_android)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    this@LocationSharingService.resources,
                    R.drawable.notification_ios
                )
            )
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOngoing(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        val notification = notificationBuilder.build()

        // Declares the location foreground service type, which location access from a foreground
        // service needs on newer Android versions.
        ServiceCompat.startForeground(
            this,
            notificationId,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        )
    }

}
