/*
 * Turns loosely typed game data (Gson objects and GeoGameShape/GeoGameObject records) into values
 * the map layer can draw. The parsing helpers catch read errors and return null, so a null result
 * means "skip this item" rather than a failure. The geometry code goes through offsetLatLng, which
 * turns meter offsets around a center into latitude and longitude; circleRing and the rect and
 * sector branches of buildShape all use it. buildShapeStyle replaces missing or out-of-range style
 * values with fixed fallbacks, and getModel3dUrl keeps only model URLs that resolveModelUrl and
 * the registered set do not already cover.
 */
package com.eltatec.ui.component.main.screen

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mapbox.geojson.Point
import com.dalbenex.eltatec.data.model.websocket.GeoGameObject
import com.dalbenex.eltatec.data.model.websocket.GeoGameShape
import com.dalbenex.eltatec.ui.component.main.screen.characters.resolveModelUrl

internal object ExperienceMapSupport {

    // Model file extensions that getModel3dUrl never returns.
    val ACTIVITY_MODEL_EXTENSIONS =
        setOf("usdz", "usd", "scn", "reality", "obj", "fbx", "dae")

    /**
     * runCatching turns a value that cannot be read as a string into null instead of an exception,
     * so callers can compare the result directly, as parseLoopMotion does with "loop".
     */
    fun optLowerString(o: JsonObject, key: String): String? =
        runCatching { o.get(key)?.asString?.trim()?.lowercase() }.getOrNull()

    fun optDouble(o: JsonObject, key: String): Double? =
        runCatching { o.get(key)?.asDouble }.getOrNull()

    /**
     * Accepts either a [lat, lng] array or a {lat, lng} object. An array shorter than two elements
     * fails inside runCatching and falls through to null.
     */
    fun parseLatLng(o: JsonObject, key: String): CaLatLng? {
        val el = o.get(key) ?: return null
        if (el.isJsonArray) {
            val a = el.asJsonArray
            val lat = runCatching { a[0].asDouble }.getOrNull()
            val lng = runCatching { a[1].asDouble }.getOrNull()
            if (lat != null && lng != null) return CaLatLng(lat, lng)
        }
        if (el.isJsonObject) {
            val obj = el.asJsonObject
            val lat = optDouble(obj, "lat")
            val lng = optDouble(obj, "lng")
            if (lat != null && lng != null) return CaLatLng(lat, lng)
        }
        return null
    }

    /**
     * The code counts 111320 meters as one degree of latitude and scales longitude by
     * cos(latitude). For example, at latitude 60 one degree of longitude is 55660 m, so dx = 55660
     * adds 1.0 to the longitude. The maxOf(1.0, ...) floor keeps the divisor above zero near the
     * poles, where the cosine approaches 0.
     */
    fun offsetLatLng(centerLat: Double, centerLng: Double, dxMeters: Double, dyMeters: Double): DoubleArray {
        val lat = centerLat + dyMeters / 111320.0
        val metersPerLng = maxOf(1.0, 111320.0 * kotlin.math.cos(Math.toRadians(centerLat)))
        val lng = centerLng + dxMeters / metersPerLng
        return doubleArrayOf(lat, lng)
    }

    // Center of the shape as a map point; a missing or (0, 0) center gives null.
    fun toCenterPoint(shape: GeoGameShape?): Point? {
        val c = shape?.center ?: return null
        val lat = c.getOrNull(0) ?: return null
        val lng = c.getOrNull(1) ?: return null
        if (lat == 0.0 && lng == 0.0) return null
        // Point.fromLngLat takes longitude first, while the center list stores latitude first.
        return Point.fromLngLat(lng, lat)
    }

    // Closed ring of 64 segments around the center (first and last point coincide).
    fun circleRing(centerLat: Double, centerLng: Double, radiusMeters: Double): List<Point> =
        (0..64).map { i ->
            val bearing = Math.toRadians(i * 360.0 / 64)
            // Bearings run clockwise from north: i = 0 gives dx = 0, dy = radius (due north), and
            // i = 16 gives 90°, due east.
            val dx = kotlin.math.sin(bearing) * radiusMeters
            val dy = kotlin.math.cos(bearing) * radiusMeters
            val p = offsetLatLng(centerLat, centerLng, dx, dy)
            Point.fromLngLat(p[1], p[0])
        }

    // Reads a looping motion from the motion block itself or from its `move` block.
    fun parseLoopMotion(motionEl: JsonElement?): CaLoopMotion? {
        // A missing block or one that is not a JSON object gives null.
        val motion = motionEl?.let { if (it.isJsonObject) it.asJsonObject else null } ?: return null
        val sources = buildList {
            add(motion)
            // When there is no `move` object, return@buildList ends the list early, so only the
            // motion block itself is searched.
            add(motion.get("move")?.let { if (it.isJsonObject) it.asJsonObject else null } ?: return@buildList)
        }
        // The outer block comes first in the list, so if both blocks say "loop", the outer one is
        // used.
        val loop = sources.firstOrNull { optLowerString(it, "repeat") == "loop" } ?: return null
        // A missing or empty type defaults to "linear"; any type other than "linear" or "curve"
        // gives no motion.
        val type = optLowerString(loop, "type").orEmpty().ifEmpty { "linear" }
        if (type != "linear" && type != "curve") return null

        // The `from` key is tried first (array or object form), then the separate fromLat/fromLng
        // fields. `to` follows the same order.
        val from = parseLatLng(loop, "from")
            ?: run {
                val lat = optDouble(loop, "fromLat")
                val lng = optDouble(loop, "fromLng")
                if (lat != null && lng != null) CaLatLng(lat, lng) else null
            }
        val to = parseLatLng(loop, "to")
            ?: run {
                val lat = optDouble(loop, "toLat")
                val lng = optDouble(loop, "toLng")
                if (lat != null && lng != null) CaLatLng(lat, lng) else null
            }

        return CaLoopMotion(from, to)
    }

    // Builds map geometry for circle, polygon, rect and sector shapes.
    fun buildShape(s: GeoGameShape, style: CaShapeStyle): CaShape? {
        // The type is trimmed and lowercased, so " Circle " matches the circle branch; an unknown
        // type gives null.
        return when (s.type.trim().lowercase()) {
            "circle" -> {
                val c = s.center ?: return null
                val lat = c.getOrNull(0) ?: return null
                val lng = c.getOrNull(1) ?: return null
                if (lat == 0.0 && lng == 0.0) return null
                if (s.radius <= 0) return null
                CaShape(
                    geometry = CaGeometry.Circle(
                        lat = lat,
                        lng = lng,
                        radiusMeters = s.radius,
                    ),
                    style = style,
                )
            }

            "polygon" -> {
                val pts = s.points ?: return null
                // Points with a missing coordinate, or at exactly (0, 0), are dropped. At least
                // three must remain to form a polygon.
                val ring = pts.mapNotNull { p ->
                    val lat = p.getOrNull(0) ?: return@mapNotNull null
                    val lng = p.getOrNull(1) ?: return@mapNotNull null
                    if (lat == 0.0 && lng == 0.0) return@mapNotNull null
                    doubleArrayOf(lat, lng)
                }
                if (ring.size < 3) return null
                CaShape(CaGeometry.Poly(ring), style)
            }

            "rect" -> {
                val c = s.center ?: return null
                val lat = c.getOrNull(0) ?: return null
                val lng = c.getOrNull(1) ?: return null
                if (s.w <= 0 || s.h <= 0) return null
                // Half extents in meters: w = 100, h = 40 gives a = 50, b = 20. The corners go SW,
                // SE, NE, NW, and the ring is not closed.
                val a = (s.w / 2.0)
                val b = (s.h / 2.0)
                val ring = arrayOf(
                    offsetLatLng(lat, lng, -a, -b),
                    offsetLatLng(lat, lng, a, -b),
                    offsetLatLng(lat, lng, a, b),
                    offsetLatLng(lat, lng, -a, b),
                )
                CaShape(CaGeometry.Poly(ring.toList()), style)
            }

            "sector" -> {
                val c = s.center ?: return null
                val lat = c.getOrNull(0) ?: return null
                val lng = c.getOrNull(1) ?: return null
                if (s.radius <= 0) return null
                // When angle and direction are missing, a 60° wedge centered on north is drawn.
                val angle = (s.angle ?: 60.0)
                val direction = (s.direction ?: 0.0)

                val start = direction - angle / 2.0
                // One step per 2° of arc, kept between 18 and 180. For example, 60° gives 30 steps
                // (31 arc points plus the center), and 20° gives ceil(10) = 10, raised to 18.
                val steps = kotlin.math.ceil(angle / 2.0).toInt().coerceIn(18, 180)
                val outer = (0..steps).map { i ->
                    val bearingDeg = start + (angle * i) / steps
                    val bearing = Math.toRadians(bearingDeg)
                    val dx = s.radius * kotlin.math.sin(bearing)
                    val dy = s.radius * kotlin.math.cos(bearing)
                    offsetLatLng(lat, lng, dx, dy)
                }
                // The center comes first, so the polygon runs from the center out along the arc
                // and back.
                val ring = listOf(doubleArrayOf(lat, lng)) + outer
                if (ring.size < 3) return null
                CaShape(CaGeometry.Poly(ring), style)
            }

            else -> null
        }
    }

    fun buildShapeStyle(s: GeoGameShape): CaShapeStyle {
        val fillEnabled = s.filled
        val fillEnabledFinal = fillEnabled
        val fillColor = s.fillColor
        val fillOpacity = s.fillOpacity
        val strokeStyleRaw = s.strokeStyle

        val strokeColor = s.strokeColor
        val strokeOpacity = s.strokeOpacity
        val strokeWidth = s.lineWidth
        val strokeEffectRaw = s.strokeEffect
        // The raw style is matched against each wireValue after trimming and lowercasing; anything
        // that does not match falls back to SOLID.
        val strokeStyle =
            CaStrokeStyle.entries.firstOrNull { it.wireValue == strokeStyleRaw?.trim()?.lowercase() }
                ?: CaStrokeStyle.SOLID

        val fillArgb = PlanetMapPaint.argbColor(fillColor, fillOpacity)
        // When filled is not true (including null), the alpha byte is cleared and the RGB bits are
        // kept, so the fill is fully transparent.
        val fillArgbFinal = if (fillEnabledFinal != true) (fillArgb and 0x00FFFFFF) else fillArgb
        val strokeArgb = PlanetMapPaint.argbColor(strokeColor, strokeOpacity)
        // A null, NaN, infinite or negative width becomes 2.0.
        val strokeWidthFinal = strokeWidth?.takeIf { it.isFinite() && it >= 0.0 } ?: 2.0

        val effectFinal = when (strokeEffectRaw) {
            null -> MapStrokeEffect(
                type = "none",
                periodMs = 2400.0,
                clockwise = true,
                minOpacity = 0.35,
            )
            else -> {
                // The match is exact and case-sensitive; any other value, such as "Breathe",
                // becomes "none".
                val type = strokeEffectRaw.type
                    ?.takeIf { it == "dash_flow" || it == "breathe" }
                    ?: "none"
                // periodMs is clamped to 200–60000 (so 100 becomes 200), and minOpacity to 0–1.
                // Any direction other than "counterclockwise", including null, counts as
                // clockwise.
                MapStrokeEffect(
                    type = type,
                    periodMs = strokeEffectRaw.periodMs
                        ?.takeIf { it.isFinite() }
                        ?.coerceIn(200.0, 60000.0)
                        ?: 2400.0,
                    clockwise = strokeEffectRaw.direction != "counterclockwise",
                    minOpacity = strokeEffectRaw.minOpacity
                        ?.takeIf { it.isFinite() }
                        ?.coerceIn(0.0, 1.0)
                        ?: 0.35,
                )
            }
        }
        // A shape without a stroke gets no stroke effect.
        val strokeEffectFinal =
            if (strokeStyle == CaStrokeStyle.NONE) {
                MapStrokeEffect()
            } else {
                effectFinal
            }

        return CaShapeStyle(
            fill = fillArgbFinal,
            stroke = strokeArgb,
            lineWidth = strokeWidthFinal,
            strokeStyle = strokeStyle,
            strokeEffect = strokeEffectFinal,
        )
    }

    // Returns the object's model3d URL when it is a 3D asset that no other path handles.
    fun getModel3dUrl(obj: GeoGameObject, registeredModelUrls: Set<String>): String? {
        // The checks run in order: rive2d assets, objects without modelSize, and objects that
        // resolveModelUrl resolves are all rejected before the URL string is looked at.
        if (obj.assets?.type == "rive2d") return null
        // Size required to place a 3D model.
        obj.modelSize ?: return null
        // Models resolved by [resolveModelUrl] are not candidates here.
        resolveModelUrl(obj, registeredModelUrls)?.let { return null }
        val raw = obj.assets?.model3d?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // A value made only of scheme separators, such as "://", is empty once they are removed
        // and gives null.
        if (raw.replace("://", "").isEmpty()) return null
        // With no '/', the whole value is taken as the path, so its extension is still
        // checked.
        val pathish = raw.substringAfterLast('/')
        // For example, "models/ship.FBX" gives pathish "ship.FBX" and ext "fbx", which is in
        // ACTIVITY_MODEL_EXTENSIONS, so the result is null. "models/ship.glb" is returned unless
        // the exact string is registered.
        val ext = pathish.substringAfterLast('.', "").lowercase()
        if (ext in ACTIVITY_MODEL_EXTENSIONS) return null
        if (raw in registeredModelUrls) return null
        return raw
    }

    /**
     * Objects are ordered by ascending zIndex. sortedBy is stable, so objects with the same zIndex
     * keep their input order.
     */
    fun sortedObjects(objects: List<GeoGameObject>): List<GeoGameObject> =
        objects.sortedBy { it.zIndex }

}
