/*
 * Draws dashed curved connectors between consecutive points of each connector on a Mapbox map,
 * with a two-stroke arrowhead near the end of every segment. It uses two GeoJSON sources, each
 * feeding its own line layer. updateForCamera decides when to redraw: on visibility, on a change
 * of map instance, or on a zoom change of at least 0.01. render then creates any missing sources
 * and layers, and records the zoom in lastZoom. For each segment it picks a bend side, builds the
 * curve, crops it and builds the arrow, then replaces both sources' data through updateSources.
 * The pixel gaps are converted to meters at the current zoom, so geometry is rebuilt whenever the
 * zoom changes. clear empties both sources and drops mapboxMap; render does nothing until
 * updateForCamera supplies a map again.
 */
package com.eltatec.ui.component.main.screen

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraState
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerAbove
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.dalbenex.eltatec.utils.LogUtil
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Рисует соединения серий на карте Mapbox:
 * 1) пунктирный LineString по кривой Безье между соседними точками;
 * 2) стрелку из двух отрезков в отдельном LineLayer.
 */
class SeriesConnectorLayerController {
    /**
     * One polyline to connect. Each consecutive pair in coordinates becomes one segment, and id
     * prefixes its feature ids. stickers is indexed like coordinates: stickers[i] widens the start
     * gap of segment i and the end gap of segment i-1.
     */
    data class Connector(
        val id: String,
        val coordinates: List<Point>,
        val stickers: List<Boolean>,
    )

    /**
     * Planar meters with x east and y north, usually relative to a segment's end point (in
     * selectStart, relative to its first curve point).
     */
    private data class PlanarPoint(
        val x: Double,
        val y: Double,
    )

    /**
     * A cut position on the sampled curve: the sub-segment from point index to index + 1, and the
     * fraction along it.
     */
    private data class CurveCut(
        val index: Int,
        val ratio: Double,
    )

    /**
     * path is empty when cropping leaves no line; arrowArms holds two lines, each with two points,
     * both starting at the arrow tip.
     */
    private data class SegmentGeometry(
        val path: List<Point>,
        val arrowArms: List<List<Point>>,
    )

    var mapboxMap: MapboxMap? = null
    var connectors: List<Connector> = emptyList()
    /**
     * When false, render clears both sources instead of drawing.
     */
    var connectorsEnabled: Boolean = false
    var connectorColor: String = "#FFB775"
    /**
     * Gaps are in screen pixels and are turned into meters per segment at render time. defaultGap
     * and stickerGap apply at interior points; endGap applies only at the end of the last segment.
     */
    var defaultGap: Double = 17.0
    var stickerGap: Double = 26.0
    var endGap: Double = 38.0
    var paused: Boolean = false
        set(value) {
            // Only a real change acts. Unpausing sets lastZoom to NaN, so the next updateForCamera
            // call redraws even if the zoom did not move.
            if (field != value) {
                field = value
                if (!value) {
                    // После снятия паузы сохранённый zoom сбрасывается.
                    lastZoom = Double.NaN
                }
            }
        }

    /**
     * NaN means nothing has been drawn for the current map. Otherwise it holds the zoom of the
     * last render that got past the style check.
     */
    internal var lastZoom = Double.NaN

    /** Empties both sources and lets go of the map. */
    fun clear() {
        connectors = emptyList()
        // Sources are emptied before the map reference is dropped, since updateSources needs the
        // map.
        mapboxMap?.let { updateSources(it, FeatureCollection.fromFeatures(emptyList()), FeatureCollection.fromFeatures(emptyList())) }
        mapboxMap = null
    }

    /**
     * Follows a camera change of [view]: paused while hidden; otherwise re-rendered when no zoom
     * was drawn yet or [camera] moved the zoom by at least 0.01.
     */
    fun updateForCamera(view: MapView, camera: CameraState, visible: Boolean) {
        if (!visible) {
            paused = true
            return
        }
        // A new map instance has its own style, so the stored zoom is discarded to force a render.
        if (mapboxMap != view.mapboxMap) {
            mapboxMap = view.mapboxMap
            lastZoom = Double.NaN
        }
        paused = false
        // Example: lastZoom 14.000 and camera zoom 14.005 give a difference of 0.005, so no
        // render; zoom 14.02 renders.
        if (lastZoom.isNaN() || (camera.zoom - lastZoom).absoluteValue >= 0.01) render()
    }

    fun render() {
        if (paused) return
        val map = mapboxMap ?: return
        // Sources and layers can only be added once a style is loaded, so render waits for the
        // next call.
        if (!map.isStyleLoaded()) return

        val sourceId = "series-connectors-path-src"
        val arrowSourceId = "series-connectors-arrow-src"
        val layerId = "series-connectors-path"
        // Источники добавляются, если их нет в текущем стиле.
        if (!map.styleSourceExists(sourceId)) {
            // Sources can be missing after a style reload; they start empty and are filled by
            // updateSources below.
            map.addSource(geoJsonSource(sourceId) { featureCollection(FeatureCollection.fromFeatures(emptyList())) })
        }
        if (!map.styleSourceExists(arrowSourceId)) {
            map.addSource(geoJsonSource(arrowSourceId) { featureCollection(FeatureCollection.fromFeatures(emptyList())) })
        }
        // If the path layer already exists, only its paint is refreshed, so a changed
        // connectorColor shows up. Width and dash pattern are set only at creation.
        if (map.styleLayerExists(layerId)) {
            applyLayerPaint(map)
        } else {
            // Линия и стрелки живут отдельными слоями.
            val lineLayer = lineLayer(layerId, sourceId) {
                lineColor(connectorColor)
                lineOpacity(1.0)
                lineEmissiveStrength(1.0)
                lineWidth(2.0)
                lineDasharray(listOf(2.0, 2.0))
            }
            val arrowLayer = lineLayer("series-connectors-arrows", arrowSourceId) {
                lineColor(connectorColor)
                lineOpacity(1.0)
                lineEmissiveStrength(1.0)
                lineWidth(2.0)
            }
            try {
                map.addLayer(lineLayer)
                // Слой стрелок кладётся над слоем линии.
                map.addLayerAbove(arrowLayer, layerId)
            } catch (e: Exception) {
                // A failed layer add is only logged, and drawing continues with whatever layers
                // exist.
                LogUtil.d(e.message.orEmpty())
            }
            applyLayerPaint(map)
        }

        // Recorded before the empty check, so an empty draw also counts as rendered at this zoom.
        lastZoom = map.cameraState.zoom

        if (!connectorsEnabled || connectors.isEmpty()) {
            // Без соединений источники очищаются, чтобы старые линии и стрелки не остались на карте.
            val emptyLines = FeatureCollection.fromFeatures(emptyList())
            val emptyArrows = FeatureCollection.fromFeatures(emptyList())
            updateSources(map, emptyLines, emptyArrows)
            return
        }

        val lineFeatures = mutableListOf<Feature>()
        val arrowFeatures = mutableListOf<Feature>()

        connectors.forEach { connector ->
            // Для каждого сегмента определяем сторону, в которую выгибается дуга.
            val directions = bezierControlPoints(connector.coordinates)
            connector.coordinates.zipWithNext().forEachIndexed { idx, (from, to) ->
                val metersPerPixel = map.getMetersPerPixelAtLatitude(
                    to.latitude(),
                    map.cameraState.zoom,
                )
                // Example with three coordinates: segment 0 starts with stickerGap if stickers[0]
                // is true, and ends with stickerGap if stickers[1] is true, else defaultGap.
                // Segment 1, the last one, always ends with endGap. A missing stickers entry
                // counts as false.
                val startGap = if (connector.stickers.getOrNull(idx) == true) stickerGap else defaultGap
                val arrowGap = if (idx == connector.coordinates.lastIndex - 1) {
                    endGap
                } else if (connector.stickers.getOrNull(idx + 1) == true) {
                    stickerGap
                } else {
                    defaultGap
                }
                val direction = directions[idx]
                // A null result, for a segment too short on screen or without an arrow base, skips
                // the segment with no line and no arrow.
                val curve = createBezierSegmentGeometry(
                    from = from,
                    to = to,
                    metersPerPixel = metersPerPixel,
                    startGap = startGap,
                    endGap = arrowGap,
                    direction = direction,
                ) ?: return@forEachIndexed
                // An empty path (cropping failed) adds no line, but the arrow arms below are still
                // added.
                if (curve.path.size >= 2) {
                    // Ids are built as connector id, segment index and, for arrows, arm index, so
                    // they are unique only if connector ids differ.
                    val featureId = "${connector.id}:${idx}"
                    lineFeatures += Feature.fromGeometry(
                        LineString.fromLngLats(curve.path),
                        null,
                        featureId,
                    )
                }
                curve.arrowArms.forEachIndexed { armIndex, arm ->
                    // Каждое плечо стрелки — отдельная линия.
                    arrowFeatures += Feature.fromGeometry(
                        LineString.fromLngLats(arm),
                        null,
                        "${connector.id}:$idx:$armIndex",
                    )
                }
            }
        }

        updateSources(map, FeatureCollection.fromFeatures(lineFeatures), FeatureCollection.fromFeatures(arrowFeatures))
    }

    /**
     * Despite the name, the result is a bend sign per segment, not control points. It is -1.0 or
     * 1.0, and empty for fewer than two coordinates.
     */
    private fun bezierControlPoints(coordinates: List<Point>): List<Double> {
        if (coordinates.size < 2) return emptyList()

        // A single mean latitude is used for all points to scale longitude differences, so x and y
        // are comparable.
        val meanLat = Math.toRadians(coordinates.map { it.latitude() }.average())
        val metersPerLng = cos(meanLat)
        fun turn(index: Int): Double {
            // Endpoints have no incoming or outgoing leg, so they contribute no turn.
            if (index <= 0 || index >= coordinates.lastIndex) return 0.0
            val prev = coordinates[index - 1]
            val point = coordinates[index]
            val next = coordinates[index + 1]
            val inX = (point.longitude() - prev.longitude()) * metersPerLng
            val inY = point.latitude() - prev.latitude()
            val outX = (next.longitude() - point.longitude()) * metersPerLng
            val outY = next.latitude() - point.latitude()
            val inLength = hypot(inX, inY)
            val outLength = hypot(outX, outY)
            // Written as a negated comparison so NaN lengths also fall back to 0.
            if (!(inLength * outLength > 1e-24)) return 0.0
            // Sine of the turn angle (normalized cross product): positive for a left turn and
            // negative for a right turn. Example: east then north gives (1·1 − 0·0)/1 = 1.
            return ((inX * outY) - (inY * outX)) / (inLength * outLength)
        }
        // A segment's score sums the turns at its two ends. A lone segment scores 0, which maps to
        // -1.0 below.
        val turns = (0 until coordinates.lastIndex).map { index -> turn(index) + turn(index + 1) }
        // Почти прямой участок и положительный поворот дают -1.0, остальные — 1.0.
        return turns.map { value ->
            if (value.absoluteValue < 0.05 || value > 0.0) -1.0 else 1.0
        }
    }

    // Квадратичная кривая Безье между точками, обрезанная окружностями вокруг обеих точек,
    // и стрелка из двух плеч у конечной точки.
    private fun createBezierSegmentGeometry(
        from: Point,
        to: Point,
        metersPerPixel: Double,
        startGap: Double,
        endGap: Double,
        direction: Double,
    ): SegmentGeometry? {
        // meters-per-pixel must be finite and positive, because every gap and arrow size below is
        // multiplied by it.
        if (metersPerPixel.isNaN() || metersPerPixel.isInfinite() || metersPerPixel <= 0.0) return null

        val meanLat = Math.toRadians((from.latitude() + to.latitude()) / 2.0)
        // Долгота масштабируется косинусом средней широты, чтобы оси были соизмеримы.
        val scaleX = cos(meanLat)
        // Chord vector from from to to, in degree units with longitude scaled, so baseLength is a
        // planar distance.
        val geoX = (to.longitude() - from.longitude()) * scaleX
        val geoY = to.latitude() - from.latitude()
        val baseLength = hypot(geoX, geoY)
        if (baseLength == 0.0) return null

        // The control point sits 0.22 chord lengths off the midpoint. A quadratic curve reaches
        // halfway to it, so the bulge is about 0.11 of the chord.
        val offset = baseLength * CURVE_OFFSET_RATIO
        // (normalX, normalY) is the chord rotated 90° counterclockwise, i.e. its left side.
        // direction -1.0 bends the curve to the right of travel and 1.0 to the left.
        val normalX = -geoY / baseLength
        val normalY = geoX / baseLength
        val controlX = (geoX / 2.0) + direction * normalX * offset
        val controlY = (geoY / 2.0) + direction * normalY * offset

        // Samples CURVE_STEPS + 1 = 33 points from t = 0 to 1, so the first point is from and the
        // last is to.
        val curvePoints = buildList {
            repeat(CURVE_STEPS + 1) { step ->
                val t = step.toDouble() / CURVE_STEPS
                val oneMinusT = 1.0 - t
                // The first term is zero because the curve is built relative to from, which is the
                // origin here.
                val x = oneMinusT * oneMinusT * 0.0 + 2.0 * oneMinusT * t * controlX + t * t * geoX
                val y = oneMinusT * oneMinusT * 0.0 + 2.0 * oneMinusT * t * controlY + t * t * geoY
                add(Point.fromLngLat(from.longitude() + x / scaleX, from.latitude() + y))
            }
        }

        if (curvePoints.size < 2) return null
        // Approximate meters per degree of latitude. Longitude is scaled by cos of the end point's
        // latitude.
        val latScale = 111_320.0
        val lngScale = cos(to.latitude() * PI / 180.0) * latScale

        // Локальные метры относительно конечной точки сегмента.
        fun localMeters(point: Point): PlanarPoint? {
            // Near the poles the longitude scale collapses. Then this returns null, and the size
            // check below drops the whole segment.
            if (lngScale.absoluteValue < 1e-9) return null
            return PlanarPoint(
                x = (point.longitude() - to.longitude()) * lngScale,
                y = (point.latitude() - to.latitude()) * latScale,
            )
        }

        val localCurve = curvePoints.map(::localMeters).filterNotNull()
        if (localCurve.size != curvePoints.size) {
            return null
        }

        val localPoint = localCurve.first()
        // The first local point is from, relative to to, so this is the chord length in pixels.
        // Example with defaults on the last segment: 17 + 38 + 9 + 64 = 128 px minimum. The
        // negation also rejects NaN.
        if (!(hypot(localPoint.x, localPoint.y) / metersPerPixel >= startGap + endGap + ARROW_HEAD_GAP_PX + LAYOUT_PADDING_PX)) return null
        val arrowGapMeters = endGap * metersPerPixel
        val arrowHeadMeters = metersPerPixel * ARROW_HEAD_GAP_PX
        val startGapMeters = startGap * metersPerPixel
        // The dashed line stops 9 px further out than the arrow tip, where the arrowhead's back
        // edge lies.
        val endGapMeters = arrowGapMeters + arrowHeadMeters

        // Основание стрелки — пересечение кривой с окружностью радиуса endGap вокруг конечной точки.
        fun findArrowBase(): PlanarPoint? {
            // Scans backward from the end, so the crossing found is the one nearest to the end
            // point.
            for (index in localCurve.lastIndex - 1 downTo 0) {
                val outer = localCurve[index]
                val inner = localCurve[index + 1]
                // Needs the outer point on or outside the circle and the inner point inside it, so
                // the smaller root is the entry point on outer→inner.
                if (hypot(outer.x, outer.y) >= arrowGapMeters && hypot(inner.x, inner.y) < arrowGapMeters) {
                    val ratio = intersectCircle(outer, inner, arrowGapMeters) ?: continue
                    return PlanarPoint(
                        (inner.x - outer.x) * ratio + outer.x,
                        (inner.y - outer.y) * ratio + outer.y,
                    )
                }
            }
            return null
        }

        // Without an arrow base the whole segment is dropped, even if a line could be cropped.
        val arrowBase = findArrowBase() ?: return null

        // Начало линии — выход кривой из окружности вокруг начальной точки.
        fun selectStart(): CurveCut? {
            val origin = localCurve.first()
            // Scans forward for the first sub-segment that leaves the start circle.
            for (index in 0 until localCurve.lastIndex) {
                val from = PlanarPoint(localCurve[index].x - origin.x, localCurve[index].y - origin.y)
                val to = PlanarPoint(localCurve[index + 1].x - origin.x, localCurve[index + 1].y - origin.y)
                if (hypot(from.x, from.y) < startGapMeters && hypot(to.x, to.y) >= startGapMeters) {
                    // Arguments are reversed so the outside point comes first. 1 − ratio turns the
                    // fraction measured from to into one measured from from. Unlike the other
                    // scans, a miss here gives up instead of continuing.
                    val ratio = intersectCircle(to, from, startGapMeters) ?: return null
                    return CurveCut(index, 1.0 - ratio)
                }
            }
            return null
        }

        // Конец линии — вход кривой в окружность вокруг конечной точки с учётом стрелки.
        fun selectEnd(): CurveCut? {
            // Same backward scan as findArrowBase, but on the larger circle that also reserves the
            // arrowhead length.
            for (index in localCurve.lastIndex - 1 downTo 0) {
                val from = localCurve[index]
                val to = localCurve[index + 1]
                if (hypot(from.x, from.y) >= endGapMeters && hypot(to.x, to.y) < endGapMeters) {
                    val ratio = intersectCircle(from, to, endGapMeters) ?: continue
                    return CurveCut(index, ratio)
                }
            }
            return null
        }

        val start = selectStart()
        val end = selectEnd()
        // A missing cut or a start at or past the end yields an empty path. Ratios from local
        // meters apply directly to lon/lat, because localMeters is linear in both.
        val croppedPath = when {
            start == null || end == null -> null
            start.index > end.index -> null
            start.index == end.index && start.ratio >= end.ratio -> null
            else -> buildList<Point> {
                // Example: start (0, 0.4) and end (30, 0.5) give one interpolated point, curve
                // points 1..30, then one more interpolated point: 32 points.
                add(interpolate(curvePoints[start.index], curvePoints[start.index + 1], start.ratio))
                if (start.index + 1 <= end.index) {
                    addAll(curvePoints.subList(start.index + 1, end.index + 1))
                }
                add(interpolate(curvePoints[end.index], curvePoints[end.index + 1], end.ratio))
            }
        } ?: emptyList()

        // Dividing by cos(ARROW_ANGLE) makes each arm reach 9 px back along the heading, with its
        // tip 6 px to the side.
        val arrowDistance = ARROW_HEAD_DISTANCE_PX * metersPerPixel / cos(ARROW_ANGLE)
        // Направление от конечной точки к основанию стрелки.
        val heading = atan2(-arrowBase.y, -arrowBase.x) + PI
        // The heading points from the end point to the tip, back toward the start, so both arms
        // open away from to. They use the straight line to the tip, not the curve's tangent.
        val arrowArms = listOf(-ARROW_ANGLE, ARROW_ANGLE).map { angleOffset ->
            val angle = heading + angleOffset
            listOf(
                arrowBase,
                PlanarPoint(
                    cos(angle) * arrowDistance + arrowBase.x,
                    sin(angle) * arrowDistance + arrowBase.y,
                ),
            )
        }.map { arm ->
            arm.map { local ->
                Point.fromLngLat(
                    (local.x / lngScale) + to.longitude(),
                    (local.y / latScale) + to.latitude(),
                )
            }
        }

        // The line is returned in lon/lat, and the arms are converted back from local meters
        // around to.
        return SegmentGeometry(croppedPath, arrowArms)
    }

    // Доля отрезка from→to, на которой он пересекает окружность радиуса radius с центром в начале координат.
    private fun intersectCircle(
        from: PlanarPoint,
        to: PlanarPoint,
        radius: Double,
    ): Double? {
        // Solves |from + t·v|² = radius² for t with the quadratic formula.
        val vx = to.x - from.x
        val vy = to.y - from.y
        val a = vx * vx + vy * vy
        // A zero-length segment has no direction, so there is no intersection.
        if (a <= 0.0) return null

        val c = from.x * from.x + from.y * from.y - radius * radius
        val b = 2.0 * (from.x * vx + from.y * vy)
        val discriminant = b * b - 4.0 * a * c
        if (discriminant < 0.0) return null

        // The smaller root is where the line first meets the circle going from from toward to.
        // Clamping keeps it within the segment.
        val root = (-b - sqrt(discriminant)) / (2.0 * a)
        return root.coerceIn(0.0, 1.0)
    }

    private fun interpolate(from: Point, to: Point, ratio: Double): Point =
        Point.fromLngLat(
            from.longitude() + (to.longitude() - from.longitude()) * ratio,
            from.latitude() + (to.latitude() - from.latitude()) * ratio,
        )

    // Обновляет данные обоих источников.
    private fun updateSources(
        map: MapboxMap,
        lineCollection: FeatureCollection,
        arrowCollection: FeatureCollection,
    ) {
        // Sources missing from the style are silently skipped.
        map.getSourceAs<GeoJsonSource>(SERIES_CONNECTORS_PATH_SOURCE_ID)
            ?.featureCollection(lineCollection)
        map.getSourceAs<GeoJsonSource>(SERIES_CONNECTORS_ARROW_SOURCE_ID)
            ?.featureCollection(arrowCollection)
    }

    /**
     * Only color, opacity and emissive strength are refreshed; a layer that is not present is
     * skipped.
     */
    private fun applyLayerPaint(map: MapboxMap) {
        map.getLayerAs<LineLayer>(SERIES_CONNECTORS_PATH_LAYER_ID)?.let { layer ->
            layer.lineColor(connectorColor)
            layer.lineOpacity(1.0)
            layer.lineEmissiveStrength(1.0)
        }

        map.getLayerAs<LineLayer>(SERIES_CONNECTORS_ARROW_LAYER_ID)?.let { arrow ->
            arrow.lineColor(connectorColor)
            arrow.lineOpacity(1.0)
            arrow.lineEmissiveStrength(1.0)
        }
    }

    /**
     * Ids must match the literal ids used in render, or updateSources and applyLayerPaint will not
     * find the layers and sources.
     */
    private companion object {
        const val SERIES_CONNECTORS_ARROW_LAYER_ID = "series-connectors-arrows"
        const val SERIES_CONNECTORS_PATH_LAYER_ID = "series-connectors-path"
        const val SERIES_CONNECTORS_PATH_SOURCE_ID = "series-connectors-path-src"
        const val SERIES_CONNECTORS_ARROW_SOURCE_ID = "series-connectors-arrow-src"

        private const val CURVE_OFFSET_RATIO = 0.22
        private const val CURVE_STEPS = 32
        private const val LAYOUT_PADDING_PX = 64.0
        private const val ARROW_HEAD_GAP_PX = 9.0
        private const val ARROW_HEAD_DISTANCE_PX = 9.0
        /**
         * Each arm is turned by atan(6/9), about 33.7°, from the heading. This sets the
         * arrowhead's spread together with ARROW_HEAD_DISTANCE_PX.
         */
        private val ARROW_ANGLE = atan2(6.0, 9.0)
    }
}
