/*
 * Turns a route script into a fixed-length playback: path points are projected to local east/north
 * meters, their running distances are summed, and playback is split into a 4-second intro, a
 * follow phase of followDuration seconds and a 2.4-second outro. The second init block builds legs
 * that map follow-phase seconds to route distance, with short stops at each moment's distance.
 * frameAt combines distanceAt, cameraAt, placeAt and timeAt into one frame. The fields are built
 * in declaration order, and the second init block reads cumulative, total and followDuration, so
 * those must stay above it.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import com.dalbenex.eltatec.ui.component.theme.SolarPhase
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min

/**
 * 順番に再生する移動軸と、その上に時刻で置く出来事軸をつないだ不変の時系列。
 * 再生の進行をルートの長さと時刻の両方で扱う。
 */
class PlaybackTimeline(val script: PlaybackScript, viewport: PlaybackViewport, val light: SolarPhase) {
    /**
     * Construction throws IllegalArgumentException unless the script is playable; the code below
     * calls path.first() and sizes arrays from path.size - 1.
     */
    init {
        require(script.playable)
    }

    private val origin = script.path.first().place
    /**
     * One degree of latitude is taken as 111,320 m, and a degree of longitude is that times
     * cos(origin latitude); at latitude 60 it is about 55,660 m.
     */
    private val lngMetersPerDegree = 111_320.0 * cos(Math.toRadians(origin.lat))
    private val planarPath = script.path.map {
        val east = (it.place.lng - origin.lng) * lngMetersPerDegree
        val north = (it.place.lat - origin.lat) * 111_320.0
        east to north
    }
    /**
     * cumulative[i] is the distance in meters from the first point to point i, with cumulative[0]
     * = 0; it never decreases, which segmentIndexAt's binary search relies on.
     */
    val cumulative = DoubleArray(planarPath.size).also { distances ->
        for (index in 1 until planarPath.size) {
            distances[index] = distances[index - 1] + hypot(
                planarPath[index].first - planarPath[index - 1].first,
                planarPath[index].second - planarPath[index - 1].second,
            )
        }
    }
    val total = cumulative.last()
    /** 経路を追う区間の秒数。経路が長いほど長くなり、8〜15秒に収める。 */
    val followDuration =
        if (total > 0.0) (8.0 + total / 1000.0).coerceIn(8.0, 15.0) else 1.5
    /**
     * For a 3,000 m route, followDuration is 8 + 3 = 11 s, so the whole playback lasts 4 + 11 +
     * 2.4 = 17.4 s; a zero-length route lasts 7.9 s.
     */
    val duration = 4.0 + followDuration + 2.4
    /**
     * Each heading is a bearing in degrees clockwise from north, and each turn is added as a delta
     * in (-180, 180], so the sequence does not jump at the wrap. Segments of 1 cm or less keep the
     * previous heading, and the start value comes from the first longer segment.
     */
    private val headings = DoubleArray(planarPath.size - 1).also { result ->
        var heading = planarPath.zipWithNext().firstOrNull { (current, next) ->
            hypot(next.first - current.first, next.second - current.second) > 0.01
        }?.let { (current, next) -> Math.toDegrees(atan2(next.first - current.first, next.second - current.second)) } ?: 0.0
        for (index in result.indices) {
            val east = planarPath[index + 1].first - planarPath[index].first
            val north = planarPath[index + 1].second - planarPath[index].second
            if (hypot(east, north) > 0.01) {
                // Example: a heading of 350 followed by a segment at 10 gives a delta of -340,
                // then 20, so the heading becomes 370 rather than 10.
                var delta = (Math.toDegrees(atan2(east, north)) - heading) % 360.0
                if (delta > 180.0) delta -= 360.0
                if (delta <= -180.0) delta += 360.0
                heading += delta
            }
            result[index] = heading
        }
    }
    /** 向きを移動距離で積分した値。区間の平均の向きを求めるのに使う。 */
    private val smoothedOffsets = DoubleArray(planarPath.size).also { offsets ->
        for (index in headings.indices) {
            // Differencing two of these offsets and dividing by the distance between them gives
            // the distance-weighted mean heading, which cameraAt uses.
            offsets[index + 1] = (cumulative[index + 1] - cumulative[index]) * headings[index] + offsets[index]
        }
    }
    /** 10分を超え、平均速度が0.3m/s未満の区間を停車とみなす。 */
    private val pauses = BooleanArray(planarPath.size - 1) { index ->
        val seconds = (script.path[index + 1].time - script.path[index].time) / 1000.0
        seconds > 10.0 * 60.0 && (cumulative[index + 1] - cumulative[index]) / seconds < 0.3
    }
    /**
     * Sums real seconds over segments that are not pauses; a negative time gap counts as zero.
     */
    val activeRealDuration = (0..script.path.size - 2).sumOf { index ->
        if (pauses[index]) 0.0 else (script.path[index + 1].time - script.path[index].time).coerceAtLeast(0L) / 1000.0
    }
    /**
     * Route meters per follow-phase second. For 3,000 m over 11 s it is about 273, so followZoom
     * is 16.8 - log2(4.55), about 14.6.
     */
    private val followSpeed = total / followDuration
    /** 追従速度が速いほど引いたズーム。13.5〜16.8に収める。 */
    val followZoom =
        if (total > 0.0) (16.8 - log2(max(followSpeed, 1.0) / 60.0))
            .coerceIn(13.5, 16.8)
        else 16.5
    private val legs: List<Leg>
    /** 移動距離に応じた各出来事の開花時刻。 */
    val revealTimes: Map<String, Double>

    init {
        // 各出来事に最も近い時刻の記録点までの移動距離。
        val markDistances = script.moments.associate { moment ->
            val nearest = script.path.indices.minBy { abs(script.path[it].time - moment.point.time) }
            moment.id to cumulative[nearest]
        }
        val marks = markDistances.values.filter { it > 0.0 && it < total }.distinct().sorted()
        val pinStops = if (marks.isEmpty()) 0.0 else min(0.35, 2.8 / marks.size)
        val movingDuration = max(0.1, followDuration - marks.size * pinStops)
        // 各区間の終点距離ごとに、そこへ到着する再生秒数を控える。
        val arrivals = mutableMapOf(0.0 to 0.0)
        legs = if (total <= 0.0) {
            emptyList()
        } else {
            val anchors = listOf(0.0) + marks + total
            var time = 0.0
            anchors.zipWithNext().map { (start, end) ->
                val segmentDuration = movingDuration * (end - start) / total
                val leg = Leg(start, end, time, segmentDuration)
                time += segmentDuration
                arrivals[end] = time
                // Only interior anchors add a stop; no stop follows the final leg.
                if (end < total) time += pinStops
                leg
            }
        }
        // Adding 4.0 shifts follow-phase seconds into absolute playback seconds. An exact Double
        // lookup works because the keys come from the same cumulative values.
        revealTimes = markDistances.mapValues { (_, distance) -> (arrivals[distance] ?: 0.0) + 4.0 }
    }

    /**
     * The overview fits every path, moment and track point in Web Mercator with a 64 px margin and
     * the vertical insets taken out. Its zoom is the smaller of the two axis fits, minus 0.25 and
     * clamped to 2–16; an axis with no extent uses 16.
     */
    val overview = let {
        val projected = (
            script.path.map { it.place } +
                script.moments.map { it.point.place } +
                script.tracks.flatMap { track -> track.segments.flatten().map { it.place } }
            ).map(PlaybackPlace::toWebMercator)
        val west = projected.minOf { it.first }
        val east = projected.maxOf { it.first }
        val south = projected.minOf { it.second }
        val north = projected.maxOf { it.second }
        val horizontal = if (east > west) log2(max(1.0, (viewport.width - 64).toDouble()) / ((east - west) * 512.0)) else 16.0
        val vertical = if (north > south) log2(max(1.0, (viewport.height - viewport.top - viewport.bottom - 64).toDouble()) / ((north - south) * 512.0)) else 16.0
        PlaybackCamera(fromWebMercator((west + east) / 2.0, (north + south) / 2.0), (min(horizontal, vertical) - 0.25).coerceIn(2.0, 16.0), 20.0, 0.0)
    }
    /** 全体図より1.2段引いた開始カメラ。 */
    private val startCamera = overview.copy(zoom = (overview.zoom - 1.2).coerceAtLeast(2.0))

    fun frameAt(seconds: Double): PlaybackFrame {
        val at = seconds.coerceAtLeast(0.0)
        // Distance stays at 0 during the intro, follows the legs during the follow phase, and
        // stays at the route end afterwards.
        val distance = when {
            at < 4.0 -> 0.0
            at < 4.0 + followDuration -> distanceAt(at - 4.0)
            else -> total
        }
        // The start camera zooms in by 0.3 over 2 s, then blends toward the route start. The
        // follow phase tracks the route, and the last 2.4 s blend from the route end to the
        // overview.
        val camera = when {
            at < 2.0 -> startCamera.copy(zoom = startCamera.zoom + 0.3 * at / 2.0)
            at < 4.0 -> startCamera.copy(zoom = startCamera.zoom + 0.3).interpolateCamera(cameraAt(0.0), smoothStep((at - 2.0) / 2.0))
            at < 4.0 + followDuration -> cameraAt(distance)
            else -> cameraAt(total).interpolateCamera(
                overview,
                smoothStep((at - 4.0 - followDuration) / 2.4),
            )
        }
        val route = if (total > 0.0) (distance / total).coerceIn(0.0, 1.0) else 0.0
        val target = placeAt(distance)
        val marker = if (at < 2.0) 0.0 else easeOutProgress(at - 2.0, 0.35)
        val marks = script.moments.mapNotNull { moment ->
            val openedAt = revealTimes.getValue(moment.id)
            if (at < openedAt) return@mapNotNull null
            PlaybackMark(moment.point.place, easeOutProgress(at - openedAt, 0.35))
        }
        val tracks = script.tracks.map { track ->
            // 再生位置の時刻までの軌跡を描き、その時刻をまたぐ区間は前後の点で補間する。
            val cursor = if (at >= duration) Long.MAX_VALUE else timeAt(at)
            val drawn = ArrayList<List<PlaybackPlace>>()
            var current: PlaybackPlace? = null
            for (segment in track.segments) {
                val first = segment.firstOrNull() ?: continue
                if (first.time > cursor) break
                val points = mutableListOf<PlaybackPlace>()
                for ((index, point) in segment.withIndex()) {
                    if (point.time <= cursor) {
                        points += point.place
                    } else {
                        // The index is at least 1 here, because the line before rejects segments
                        // whose first point is after the cursor.
                        val previous = segment[index - 1]
                        // Example: previous at 1,000 ms, next at 3,000 ms and cursor at 1,500 ms
                        // gives 0.25. Equal times take the later point.
                        val fraction = if (point.time > previous.time) (cursor - previous.time).toDouble() / (point.time - previous.time) else 1.0
                        points += PlaybackPlace(
                            previous.place.lat + (point.place.lat - previous.place.lat) * fraction,
                            previous.place.lng + (point.place.lng - previous.place.lng) * fraction,
                        )
                        current = points.last()
                        break
                    }
                }
                drawn += points
                if (current != null) break
                // A segment ending exactly at the cursor supplies the head. A track whose cursor
                // falls in a gap between segments gets no head.
                if (segment.last().time >= cursor) current = segment.last().place
            }
            // The lead track never gets a head.
            val head = if (track.id == script.leadTrackId) {
                null
            } else if (at >= duration) {
                track.segments.lastOrNull()?.lastOrNull()?.place
            } else {
                current
            }
            DrawnPlaybackTrack(track.id, drawn, head)
        }
        return PlaybackFrame(camera, light, route, target, marker, marks, at, tracks, at >= duration)
    }

    fun cameraAt(distance: Double): PlaybackCamera {
        // 前後の区間で向きを平均し、カメラの回転を滑らかにする。
        val behind = max(0.0, distance - max(60.0, followSpeed * 1.8))
        val ahead = min(total, distance + max(90.0, followSpeed * 2.4))
        val bearing = if (ahead - behind > 0.01) {
            val startOffset = smoothedOffsets[segmentIndexAt(ahead)] + headings[segmentIndexAt(ahead)] * (ahead - cumulative[segmentIndexAt(ahead)])
            val endOffset = smoothedOffsets[segmentIndexAt(behind)] + headings[segmentIndexAt(behind)] * (behind - cumulative[segmentIndexAt(behind)])
            (startOffset - endOffset) / (ahead - behind)
        } else headings[segmentIndexAt(distance)]
        // Wraps the unwrapped bearing into [0, 360): -30 becomes 330 and 370 becomes 10.
        return PlaybackCamera(placeAt(distance), followZoom, 60.0, ((bearing % 360.0) + 360.0) % 360.0)
    }

    fun timeAt(seconds: Double): Long {
        val distance = when {
            seconds < 4.0 -> 0.0
            seconds < followDuration + 4.0 ->
                distanceAt(seconds - 4.0)
            else -> total
        }
        // Uses the same phases as frameAt, then interpolates the real timestamp within the
        // segment; a pause segment holds its start time.
        if (distance <= 0.0) return script.path.first().time
        if (distance >= total) return script.path.last().time
        val index = segmentIndexAt(distance)
        val start = script.path[index].time
        if (pauses[index]) return start
        val end = script.path[index + 1].time
        val span = cumulative[index + 1] - cumulative[index]
        // Example: times 0 and 60,000 ms over 100 m, at 25 m into the segment, give 15,000.
        return start + ((end - start) * if (span > 0.0) (distance - cumulative[index]) / span else 0.0).toLong()
    }

    /**
     * During a stop between legs this returns the next leg's start, which holds the position at
     * the mark. Within a leg the progress is eased by smoothStep, and after the last leg the end
     * distance is returned.
     */
    fun distanceAt(seconds: Double): Double {
        for (leg in legs) {
            if (seconds < leg.time) return leg.from
            if (seconds <= leg.time + leg.duration) {
                return leg.from + (leg.to - leg.from) * smoothStep((seconds - leg.time) / leg.duration)
            }
        }
        return legs.lastOrNull()?.to ?: 0.0
    }

    data class Leg(val from: Double, val to: Double, val time: Double, val duration: Double)

    /**
     * A miss gives -(insertion point) - 1, so -it - 2 is the segment starting before the distance.
     * Example: with cumulative [0, 100, 250], 150 gives -3, which maps to 1; an exact hit on the
     * last point is clamped to the last segment.
     */
    fun segmentIndexAt(distance: Double): Int =
        cumulative.binarySearch(distance).let { if (it >= 0) it else -it - 2 }
            .coerceIn(0, planarPath.size - 2)

    /** 移動距離に対応する経路上の地点。 */
    fun placeAt(distance: Double): PlaybackPlace {
        val index = segmentIndexAt(distance)
        val span = cumulative[index + 1] - cumulative[index]
        val fraction = if (span > 0.0) ((distance - cumulative[index]) / span).coerceIn(0.0, 1.0) else 0.0
        val lat = origin.lat + (planarPath[index].second + (planarPath[index + 1].second - planarPath[index].second) * fraction) / 111_320.0
        // Near a pole the meters per degree of longitude approach zero, so the origin longitude is
        // kept instead of dividing by it.
        val lng = if (abs(lngMetersPerDegree) < 1.0e-8) origin.lng else origin.lng +
            (planarPath[index].first + (planarPath[index + 1].first - planarPath[index].first) * fraction) / lngMetersPerDegree
        return PlaybackPlace(lat, lng)
    }
}
