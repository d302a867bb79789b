/*
 * Builds a playback script from a game session detail and provides the map maths its animation
 * uses. Trajectory entries get timestamps read in the Asia/Shanghai zone, and GCJ02 coordinates
 * are converted back to WGS-84 by bisection. The entries are then time-sorted and filtered by
 * sanitizePoints, which uses geodesicDistance. Each chapter moment sits at the path point nearest
 * in time to that chapter's latest step finish. Camera helpers interpolate centres in normalised
 * Web Mercator space and turn the bearing the short way, and smoothStep and easeOutProgress shape
 * animation progress.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.dalbenex.eltatec.utils.LatLng
import com.dalbenex.eltatec.utils.gcj02Delta
import com.dalbenex.eltatec.utils.isOutOfChina
import java.time.DateTimeException
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

fun parseTimestamp(raw: String?): Long? {
    // Trimming happens before the emptiness check, so null, empty and whitespace-only input all
    // return null.
    val text = raw?.trim().takeUnless { it.isNullOrEmpty() } ?: return null
    return try {
        LocalDateTime
            .parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            .atZone(ZoneId.of("Asia/Shanghai"))
            .toInstant()
            .toEpochMilli()
    } catch (_: DateTimeException) {
        null
    }
}

/**
 * Gives normalised coordinates in 0..1: x grows eastward and y grows southward. For example lng 0,
 * lat 0 gives (0.5, 0.5).
 */
fun PlaybackPlace.toWebMercator(): Pair<Double, Double> {
    val x = (lng + 180.0) / 360.0
    // tan diverges toward the poles, and at about ±85.051128 degrees y reaches roughly 0 or 1, the
    // square Mercator limit.
    val latitude = lat.coerceIn(-85.051128, 85.051128)
    val radians = Math.toRadians(latitude)
    val y = (1.0 - ln(kotlin.math.tan(radians / 2 + Math.PI / 4)) / Math.PI) / 2.0
    return Pair(x, y)
}

/**
 * Returns metres.
 */
fun geodesicDistance(a: PlaybackPlace, b: PlaybackPlace): Double {
    // Identical places return early, before the loop divides by sinSigma.
    if (a == b) return 0.0

    // Vincenty's inverse formula on the WGS-84 ellipsoid, haversine if it does not converge
    val equatorialRadius = 6_378_137.0
    // WGS-84 flattening, 1/298.257223563.
    val f = 0.0033528106647474805
    val polarRadius = (1 - f) * equatorialRadius
    val l = Math.toRadians(b.lng - a.lng)
    val u1 = kotlin.math.atan((1 - f) * kotlin.math.tan(Math.toRadians(a.lat)))
    val u2 = kotlin.math.atan((1 - f) * kotlin.math.tan(Math.toRadians(b.lat)))
    var lambda = l
    var sinSigma = 0.0
    var cosSigma = 0.0
    var sigma = 0.0
    var cosSqAlpha = 0.0
    var cos2SigmaM = 0.0
    var converged = false

    // Refines lambda until successive values differ by under 1e-12 radians, allowing at most 100
    // rounds.
    for (i in 0 until 100) {
        val sinLambda = kotlin.math.sin(lambda)
        val cosLambda = kotlin.math.cos(lambda)
        sinSigma = hypot(
            kotlin.math.cos(u2) * sinLambda,
            kotlin.math.cos(u1) * kotlin.math.sin(u2) -
                kotlin.math.sin(u1) * kotlin.math.cos(u2) * cosLambda,
        )

        // Coincident points on the ellipsoid give zero distance.
        if (sinSigma == 0.0) return 0.0

        cosSigma = kotlin.math.sin(u1) * kotlin.math.sin(u2) +
            kotlin.math.cos(u1) * kotlin.math.cos(u2) * cosLambda
        sigma = atan2(sinSigma, cosSigma)

        val sinAlpha = kotlin.math.cos(u1) * kotlin.math.cos(u2) * sinLambda / sinSigma
        cosSqAlpha = 1 - sinAlpha * sinAlpha
        // cosSqAlpha near zero means a geodesic along the equator, so the cos2SigmaM term is taken
        // as 0 to avoid dividing by zero.
        cos2SigmaM = if (cosSqAlpha > 1e-15) {
            cosSigma - 2 * kotlin.math.sin(u1) * kotlin.math.sin(u2) / cosSqAlpha
        } else {
            0.0
        }

        val c = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha))
        val previousLambda = lambda
        lambda = l + (1 - c) * f * sinAlpha *
            (sigma + c * sinSigma *
                (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)))

        if (kotlin.math.abs(lambda - previousLambda) < 1e-12) {
            converged = true
            break
        }
    }

    // Nearly antipodal points can fail to converge. They are then measured on a sphere of radius
    // 6,371,000 m.
    if (!converged) {
        val deltaLat = Math.toRadians(b.lat - a.lat)
        val deltaLng = Math.toRadians(b.lng - a.lng)
        val h = sin(deltaLat / 2).pow(2) +
            kotlin.math.cos(Math.toRadians(a.lat)) *
            kotlin.math.cos(Math.toRadians(b.lat)) *
            sin(deltaLng / 2).pow(2)
        // Rounding can push h slightly outside [0, 1], and the clamp keeps sqrt and asin defined.
        return 2 * 6_371_000.0 * kotlin.math.asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    val uSq = cosSqAlpha * (equatorialRadius * equatorialRadius - polarRadius * polarRadius) /
        (polarRadius * polarRadius)
    val bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)))
    val bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)))
    val deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) -
        bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) *
        (-3 + 4 * cos2SigmaM * cos2SigmaM)))
    return polarRadius * bigA * (sigma - deltaSigma)
}

/**
 * Each point is compared with the last point kept, not the last input point. After a dropped jump,
 * later points are still measured from the earlier kept one.
 */
fun sanitizePoints(points: List<PlaybackPoint>): List<PlaybackPoint> = buildList {
    for (point in points.sortedBy { it.time }) {
        if (!point.place.lat.isFinite() || !point.place.lng.isFinite()) continue
        if (abs(point.place.lat) > 90.0 || abs(point.place.lng) > 180.0) continue
        val previous = lastOrNull()
        if (previous != null) {
            val distance = geodesicDistance(previous.place, point.place)
            // Sorting makes seconds non-negative. When two points share a time, the speed test is
            // skipped, so only the 0.5 m test applies. For example, 30 m in 2 s is 15 m/s and is
            // dropped.
            val seconds = (point.time - previous.time) / 1000.0
            // Skip jitter of half a metre or less and jumps faster than 12 m/s
            if (distance <= 0.5 || seconds > 0.0 && distance / seconds > 12.0) continue
        }
        add(point)
    }
}

fun PlaybackCamera.interpolateCamera(
    to: PlaybackCamera,
    progress: Double,
): PlaybackCamera {
    // Centres are blended in Mercator space, so the camera moves in a straight line on the flat
    // map.
    val fromPoint = center.toWebMercator()
    val toPoint = to.center.toWebMercator()

    // Kotlin % keeps the dividend's sign. Going from 350 to 10 gives raw -340, which becomes +20,
    // so progress 0.5 yields bearing 0.
    val rawBearingDelta = (to.bearing - bearing) % 360.0
    val shortestBearingDelta = when {
        rawBearingDelta > 180.0 -> rawBearingDelta - 360.0
        rawBearingDelta < -180.0 -> rawBearingDelta + 360.0
        else -> rawBearingDelta
    }

    // Progress 0 reproduces this camera and 1 reproduces to. The bearing is wrapped into [0, 360).
    return PlaybackCamera(
        center = fromWebMercator(
            x = fromPoint.first + (toPoint.first - fromPoint.first) * progress,
            y = fromPoint.second + (toPoint.second - fromPoint.second) * progress,
        ),
        zoom = zoom + (to.zoom - zoom) * progress,
        pitch = pitch + (to.pitch - pitch) * progress,
        bearing = (bearing + shortestBearingDelta * progress + 360.0) % 360.0,
    )
}

/**
 * Clamped cubic 3t²−2t³. For example 0.25 gives 0.15625 and 0.5 gives 0.5.
 */
fun smoothStep(value: Double): Double {
    val t = value.coerceIn(0.0, 1.0)
    return t * t * (3 - 2 * t)
}

fun easeOutProgress(
    elapsedMillis: Double,
    durationMillis: Double,
): Double {
    val linear = (elapsedMillis / durationMillis).coerceIn(0.0, 1.0)
    if (linear >= 1.0) return 1.0
    // For example t = 0.5 gives 1 − e⁻³·4, about 0.80. Just below t = 1 the value is about 0.983,
    // and it then snaps to 1 at the end.
    return (1.0 - kotlin.math.exp(-6.0 * linear) * (1.0 + 6.0 * linear))
        .coerceIn(0.0, 1.0)
}

/**
 * Inverse of toWebMercator, with no clamping or wrapping. (0.5, 0.5) returns to lat 0, lng 0.
 */
fun fromWebMercator(x: Double, y: Double): PlaybackPlace {
    val lng = x * 360 - 180
    val n = Math.PI * (1 - 2 * y)
    val lat = Math.toDegrees(atan(kotlin.math.sinh(n)))
    return PlaybackPlace(lat, lng)
}

// Inverts the GCJ-02 offset by bisecting the WGS-84 position within 0.01 degrees
fun gcj02ToWgs84(lat: Double, lng: Double): PlaybackPlace {
    // gcj02Delta takes longitude first, unlike LatLng.
    val base = if (isOutOfChina(lng, lat)) {
        LatLng(lat, lng)
    } else {
        gcj02Delta(lng, lat)
    }
    // An unchanged result means no offset applies here, so the input is returned as it is.
    if (base.latitude == lat && base.longitude == lng) return PlaybackPlace(lat, lng)

    // The search box is ±0.01 degrees around the input. Bisection needs the mapped position to
    // rise with each coordinate and the answer to lie inside this box.
    var minLat = lat - 0.01
    var maxLat = lat + 0.01
    var minLng = lng - 0.01
    var maxLng = lng + 0.01
    var guess = PlaybackPlace(lat, lng)

    // Thirty halvings shrink the 0.02 degree span to about 1.9e-11 degrees.
    repeat(30) {
        guess = PlaybackPlace((minLat + maxLat) / 2, (minLng + maxLng) / 2)
        val projected = if (isOutOfChina(guess.lng, guess.lat)) {
            LatLng(guess.lat, guess.lng)
        } else {
            gcj02Delta(guess.lng, guess.lat)
        }
        val deltaLat = projected.latitude - lat
        val deltaLng = projected.longitude - lng

        if (abs(deltaLat) < 1e-7 && abs(deltaLng) < 1e-7) return guess
        // If the guess maps north of the target, the true latitude is lower, so the upper bound
        // moves down. Longitude works the same way.
        if (deltaLat > 0) maxLat = guess.lat else minLat = guess.lat
        if (deltaLng > 0) maxLng = guess.lng else minLng = guess.lng
    }

    // When the 1e-7 degree tolerance is never met, the last midpoint is returned.
    return guess
}

/** Number of points over all of [track]'s segments. */
internal fun pointCount(track: PlaybackTrack): Int = track.segments.sumOf { it.size }

fun buildPlaybackScript(
    detail: GameDetail,
    fallbackTitle: String,
): PlaybackScript {
    // Entries lacking a parseable time or valid coordinates are dropped. coordSystem is trimmed
    // and upper-cased, so " gcj02 " also counts as GCJ02.
    val unsortedPoints = detail.trajectoryLocations
        .orEmpty()
        .mapNotNull { point ->
            val time = parseTimestamp(point.createTime) ?: return@mapNotNull null
            if (!point.lat.isFinite() || !point.lng.isFinite()) return@mapNotNull null
            if (kotlin.math.abs(point.lat) > 90.0 || kotlin.math.abs(point.lng) > 180.0) {
                return@mapNotNull null
            }
            val place = if (point.coordSystem.trim().uppercase(Locale.ROOT) == "GCJ02") {
                gcj02ToWgs84(point.lat, point.lng)
            } else {
                PlaybackPlace(point.lat, point.lng)
            }
            PlaybackPoint(place, time)
        }
    // With fewer than two surviving points the path is empty, and that also suppresses all
    // chapters.
    val points = sanitizePoints(unsortedPoints).takeIf { it.size >= 2 }.orEmpty()

    val chapters = if (points.isEmpty()) {
        emptyList()
    } else {
        // Steps are grouped by chapterId, or by chapterIndex as text when the id is blank. A
        // chapter whose steps have no parseable finishTime is skipped, and otherwise the latest
        // finish is used.
        detail.completedSteps.orEmpty().groupBy { step ->
            step.chapterId.ifBlank { step.chapterIndex.toString() }
        }.mapNotNull { (chapterId, steps) ->
            val finishTime = steps
                .mapNotNull { parseTimestamp(it.finishTime) }
                .maxOrNull()
                ?: return@mapNotNull null

            // The place comes from the path point closest in time, and minBy keeps the first one
            // on ties. The time remains the chapter's own finish time.
            PlaybackMoment(
                id = "chapter-$chapterId",
                point = PlaybackPoint(
                    place = points.minBy { kotlin.math.abs(it.time - finishTime) }.place,
                    time = finishTime,
                ),
            )
        }.sortedBy { it.point.time }
    }

    // Session start and update times are used only when the path is empty, and fallbackTitle only
    // when the game name is blank.
    return PlaybackScript(
        sessionId = detail.session.sessionId,
        gameId = detail.session.gameId,
        title = detail.game.name.trim().ifEmpty { fallbackTitle },
        path = points,
        moments = chapters,
        start = points.firstOrNull()?.time ?: parseTimestamp(detail.session.startTime),
        end = points.lastOrNull()?.time ?: parseTimestamp(detail.session.updateTime),
    )
}
