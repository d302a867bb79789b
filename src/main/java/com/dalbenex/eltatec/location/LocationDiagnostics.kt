/*
 * Formats location diagnostics: exception summaries, fix validity and rounded distances, all as
 * compact key=value or plain strings. The log sink itself discards every event.
 */
package com.dalbenex.eltatec.location

import com.google.android.gms.common.api.ApiException
import com.dalbenex.eltatec.utils.LocationCoordinator
import com.dalbenex.eltatec.utils.LocationSnapshot
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

object LocationDiagnostics {
    private val lastSampleAt = ConcurrentHashMap<String, Long>()

    // Diagnostic events are discarded.
    fun log(scope: String, event: String, message: String = "") {
    }

    /**
     * Adds the Play services status code when the exception is an ApiException. Otherwise only the
     * class name is given, e.g. "error=IllegalStateException".
     */
    fun describeError(error: Exception): String {
        val api = error as? ApiException
        return buildString {
            append("error=").append(error::class.java.simpleName)
            if (api != null) append(" statusCode=").append(api.statusCode)
        }
    }

    fun describeFix(snapshot: LocationSnapshot?): String {
        val now = System.currentTimeMillis()
        if (snapshot == null) return "fix=none"
        // Checks run in order and the first match wins. A default-source fix is reported as
        // "default" even with bad coordinates, and an inaccurate fix is "invalid_accuracy" before
        // its time is checked.
        val validity = when {
            snapshot.isDefaultSource -> "default"
            snapshot.latitude.isInfinite() || snapshot.latitude.isNaN() ||
                snapshot.latitude !in -90.0..90.0 -> "invalid_coordinate"
            snapshot.longitude.isInfinite() || snapshot.longitude.isNaN() ||
                snapshot.longitude !in -180.0..180.0 -> "invalid_coordinate"
            snapshot.accuracy.isInfinite() || snapshot.accuracy.isNaN() ||
                snapshot.accuracy < 0.0 || snapshot.accuracy == Double.MAX_VALUE -> "invalid_accuracy"
            snapshot.receivedAt <= 0L -> "missing_time"
            // An age below −30 000 ms means a receive time more than 30 s ahead of now. An age
            // above 120 000 ms (two minutes) is treated as stale.
            LocationCoordinator.ageMillis(snapshot, now) < -30_000L -> "future_time"
            LocationCoordinator.ageMillis(snapshot, now) > 120_000L -> "stale"
            else -> "current"
        }
        // The age is recomputed from the same now, so it matches the value used for validity.
        return "fix=${snapshot.receivedAt} source=${snapshot.source} " +
            "ageMs=${LocationCoordinator.ageMillis(snapshot, now)} " +
            "clock=${if (snapshot.elapsedRealtimeNanos != null) "elapsed" else "wall"} " +
            "accuracyM=${snapshot.accuracy} validity=$validity"
    }

    /**
     * Returns the distance in metres rounded to 10, or "unknown" for no origin, a default-source
     * origin, or non-finite target coordinates.
     */
    fun formatDistance(
        origin: LocationSnapshot?,
        latitude: Double,
        longitude: Double
    ): String {
        if (origin == null ||
            origin.isDefaultSource ||
            latitude.isInfinite() || latitude.isNaN() ||
            longitude.isInfinite() || longitude.isNaN()
        ) return "unknown"
        val dLat = Math.toRadians(latitude - origin.latitude)
        val dLng = Math.toRadians(longitude - origin.longitude)
        // Haversine term. a is clamped to 0..1 below so that floating-point error cannot make sqrt
        // or asin return NaN.
        val a = sin(dLat / 2.0).pow(2.0) +
            cos(Math.toRadians(origin.latitude)) * cos(Math.toRadians(latitude)) *
            sin(dLng / 2.0).pow(2.0)
        // One degree of latitude along a meridian gives a ≈ 7.615e-5 and asin(√a) ≈ 0.0087267, so
        // the distance ≈ 111 195 m.
        val distance = 12_742_000.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
        if (distance.isInfinite() || distance.isNaN()) return "unknown"
        // kotlin.math.round rounds half to even. 1234 m gives round(123.4) = 123, shown as "1230".
        // 111 195 m becomes "111200".
        return (round(distance / 10.0) * 10.0).toLong().toString()
    }
}
