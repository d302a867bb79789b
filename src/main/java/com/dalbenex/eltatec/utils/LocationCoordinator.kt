package com.dalbenex.eltatec.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.dalbenex.eltatec.BASE_URL

object LocationCoordinator {
    /** Title of the dialog that shows how to allow location in the system settings. */
    const val GUIDANCE_TITLE = "위치 권한을 허용해 주세요"

    /** Animation of the steps that allow location in the system settings, served by the app's server. */
    val PERMISSION_FALLBACK_GIF_URL = "${BASE_URL}static/location-permission-guide.gif"

    /** A permission request helped when the app already had location or any location permission was granted. */
    fun isUsefulLocationPermissionResult(result: Map<String, Boolean>, appAlreadyGranted: Boolean): Boolean =
        appAlreadyGranted || result.values.any { it }

    /** The system may still show its prompt for a permission whose rationale it asks to show. */
    fun canAskForLocationAgain(result: Map<String, Boolean>, shouldShowRationale: (String) -> Boolean): Boolean =
        result.keys.any(shouldShowRationale)

    /** The settings guidance is needed once every permission was refused and the system will not ask again. */
    fun shouldShowGifFallback(appAlreadyGranted: Boolean, permissionResult: Map<String, Boolean>, canAskAgain: Boolean): Boolean =
        !appAlreadyGranted && permissionResult.values.none { it } && !canAskAgain

    /** Opens this app's page in the system settings. */
    fun openAppSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun hasLocationPermission(context: Context): Boolean {
        val isFineLocationGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val isCoarseLocationGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Either fine or coarse permission is enough.
        return isFineLocationGranted || isCoarseLocationGranted
    }

    fun getLocationProviders(locationManager: LocationManager?): List<String> {
        if (locationManager == null) return emptyList()

        // A linked set keeps the reported order and drops duplicates.
        val enabledProviders = locationManager.getProviders(true).toCollection(linkedSetOf())
        val orderedProviders = listOf(
            LocationManager.FUSED_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        ).filter { enabledProviders.contains(it) }

        // Known providers come first in fused, GPS, network, passive order, followed by any others
        // in reported order.
        return orderedProviders + enabledProviders.filterNot { it in orderedProviders }
    }

    fun isFresh(
        snapshot: LocationSnapshot?,
        maxAgeMillis: Long = 2 * 60 * 1000L
    ): Boolean {
        val now = System.currentTimeMillis()
        // isValid returns false for null first, so the !! is never reached with null.
        return isValid(snapshot, now) && ageMillis(snapshot!!, now) <= maxAgeMillis
    }

    fun selectBetter(current: LocationSnapshot?, candidate: LocationSnapshot?): LocationSnapshot? {
        // A missing or default-source snapshot is always replaced by a present candidate.
        if (current == null || current.isDefaultSource) return candidate ?: current
        if (candidate == null || candidate.isDefaultSource) return current

        val now = System.currentTimeMillis()
        // A positive delta means the candidate is newer. Elapsed realtime is compared when both
        // snapshots have it.
        val timeDeltaMillis = if (
            current.elapsedRealtimeNanos != null &&
            candidate.elapsedRealtimeNanos != null
        ) {
            (candidate.elapsedRealtimeNanos - current.elapsedRealtimeNanos) / 1_000_000L
        } else {
            ageMillis(current, now) - ageMillis(candidate, now)
        }

        return when {
            // A gap of more than 2 seconds decides by recency alone. Within that window, a lower
            // accuracy value wins, and a tie goes to the candidate unless it is older.
            timeDeltaMillis < -2 * 1000L -> current
            timeDeltaMillis > 2 * 1000L -> candidate
            candidate.accuracy < current.accuracy -> candidate
            candidate.accuracy > current.accuracy -> current
            timeDeltaMillis >= 0L && candidate.accuracy <= current.accuracy -> candidate
            else -> current
        }
    }

    fun isValid(
        snapshot: LocationSnapshot?,
        now: Long = System.currentTimeMillis()
    ): Boolean {
        if (snapshot == null || snapshot.isDefaultSource) return false

        return !snapshot.latitude.isInfinite() &&
            !snapshot.latitude.isNaN() &&
            snapshot.latitude in -90.0..90.0 &&
            !snapshot.longitude.isInfinite() &&
            !snapshot.longitude.isNaN() &&
            snapshot.longitude in -180.0..180.0 &&
            !snapshot.accuracy.isInfinite() &&
            !snapshot.accuracy.isNaN() &&
            snapshot.accuracy >= 0.0 &&
            snapshot.accuracy < Double.MAX_VALUE &&
            snapshot.receivedAt > 0L &&
            ageMillis(snapshot, now) >= -30 * 1000L
    }

    /** A valid fix whose accuracy radius is within 100 m, the bound the runner uses outside Significant mode. */
    fun isReasonablyAccurate(snapshot: LocationSnapshot?): Boolean =
        isValid(snapshot) && snapshot!!.accuracy <= 100.0

    /**
     * The elapsed realtime clock is preferred, with nanoseconds converted to milliseconds.
     * Otherwise age falls back to the wall clock minus receivedAt.
     */
    fun ageMillis(snapshot: LocationSnapshot, now: Long): Long {
        return snapshot.elapsedRealtimeNanos?.let { capturedAt ->
            (SystemClock.elapsedRealtimeNanos() - capturedAt) / 1_000_000L
        } ?: (now - snapshot.receivedAt)
    }
}
