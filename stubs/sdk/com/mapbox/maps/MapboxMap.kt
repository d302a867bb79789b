// Stand-in for the Mapbox Maps SDK v11 (not served here). A renderer is not rebuilt: the map keeps
// the camera it is given, keeps the loaded style's sources and layers, projects coordinates with
// plain Web Mercator over the view's size, and tells its subscribers about camera changes and
// style loads. Nothing is drawn.
package com.mapbox.maps

import android.os.Handler
import android.os.Looper
import com.mapbox.common.Cancelable
import com.mapbox.geojson.Point
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

/** Web Mercator over a viewport of [width] x [height] pixels at [pixelRatio] pixels per point. */
internal class Projection(val width: Double, val height: Double, val pixelRatio: Double, val camera: CameraState) {
    /**
     * Pitch is ignored: points are projected as a flat top-down view, unlike the SDK, which tilts
     * the view by the camera pitch when projecting and when finding bounds.
     */
    private val worldSize = 512.0 * 2.0.pow(camera.zoom) * pixelRatio
    private val bearing = Math.toRadians(camera.bearing)
    private val centerX = camera.padding.left + (width - camera.padding.left - camera.padding.right) / 2
    private val centerY = camera.padding.top + (height - camera.padding.top - camera.padding.bottom) / 2
    private val origin = world(camera.center)

    private fun world(point: Point): Pair<Double, Double> {
        val lat = Math.toRadians(point.latitude().coerceIn(-85.051129, 85.051129))
        val x = (point.longitude() + 180.0) / 360.0 * worldSize
        val y = (1.0 - ln(tan(lat) + 1.0 / cos(lat)) / PI) / 2.0 * worldSize
        return x to y
    }

    fun pixelFor(point: Point): ScreenCoordinate {
        val (x, y) = world(point)
        val dx = x - origin.first
        val dy = y - origin.second
        return ScreenCoordinate(
            centerX + dx * cos(bearing) + dy * sin(bearing),
            centerY - dx * sin(bearing) + dy * cos(bearing),
        )
    }

    fun coordinateFor(pixel: ScreenCoordinate): Point {
        val sx = pixel.x - centerX
        val sy = pixel.y - centerY
        val x = origin.first + sx * cos(bearing) - sy * sin(bearing)
        val y = origin.second + sx * sin(bearing) + sy * cos(bearing)
        val lng = x / worldSize * 360.0 - 180.0
        val lat = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - 2.0 * y / worldSize))) - PI / 2.0)
        return Point.fromLngLat(lng, lat)
    }

    fun bounds(): CoordinateBounds {
        val corners = listOf(
            coordinateFor(ScreenCoordinate(0.0, 0.0)), coordinateFor(ScreenCoordinate(width, 0.0)),
            coordinateFor(ScreenCoordinate(0.0, height)), coordinateFor(ScreenCoordinate(width, height)),
        )
        return CoordinateBounds(
            Point.fromLngLat(corners.minOf { it.longitude() }, corners.minOf { it.latitude() }),
            Point.fromLngLat(corners.maxOf { it.longitude() }, corners.maxOf { it.latitude() }),
        )
    }
}

internal class Subscribers<T> {
    private val callbacks = LinkedHashSet<(T) -> Unit>()

    fun add(callback: (T) -> Unit): Cancelable {
        callbacks.add(callback)
        return Cancelable { callbacks.remove(callback) }
    }

    fun notify(event: T) = callbacks.toList().forEach { it(event) }
}

class MapboxMap internal constructor(
    private val viewportSize: () -> Pair<Int, Int>,
    private val pixelRatio: Float,
) : MapboxStyleManager() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val cameraChanged = Subscribers<CameraChanged>()
    private val mapIdle = Subscribers<MapIdle>()
    private val mapLoaded = Subscribers<MapLoaded>()
    /**
     * Loading never fails here, so these subscribers are never told anything, unlike the SDK,
     * which sends this event when a style or a source fails to load.
     */
    private val mapLoadingError = Subscribers<MapLoadingError>()
    private val styleLoaded = Subscribers<StyleLoaded>()

    var cameraState: CameraState =
        CameraState(Point.fromLngLat(0.0, 0.0), EdgeInsets(0.0, 0.0, 0.0, 0.0), 0.0, 0.0, 0.0)
        private set

    /** The loaded style, or null until a style has been loaded. */
    var style: Style? = null
        private set

    override val contents: StyleContents? get() = style?.contents

    fun isStyleLoaded(): Boolean = style != null

    /** Loads the style (a URI or JSON); it is ready, empty of runtime sources and layers, at once. */
    @JvmOverloads
    fun loadStyle(style: String, onStyleLoaded: Style.OnStyleLoaded? = null) {
        val json = style.trimStart().startsWith("{")
        val loaded = Style(StyleContents(if (json) null else style, if (json) style else null))
        this.style = loaded
        mainHandler.post {
            if (this.style !== loaded) return@post
            val now = System.currentTimeMillis()
            onStyleLoaded?.onStyleLoaded(loaded)
            styleLoaded.notify(StyleLoaded(now))
            mapLoaded.notify(MapLoaded(now))
            mapIdle.notify(MapIdle(now))
        }
    }

    /**
     * No zoom or pitch limits are applied, so any value is kept as given, unlike the SDK, which
     * clamps the camera to its zoom and pitch bounds.
     */
    fun setCamera(cameraOptions: CameraOptions) {
        val old = cameraState
        cameraState = CameraState(
            cameraOptions.center ?: old.center,
            cameraOptions.padding ?: old.padding,
            cameraOptions.zoom ?: old.zoom,
            cameraOptions.bearing ?: old.bearing,
            cameraOptions.pitch ?: old.pitch,
        )
        cameraChanged.notify(CameraChanged(cameraState, System.currentTimeMillis()))
    }

    internal fun projection(camera: CameraState = cameraState): Projection {
        val (w, h) = viewportSize()
        return Projection(w.toDouble(), h.toDouble(), pixelRatio.toDouble(), camera)
    }

    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate = projection().pixelFor(coordinate)

    fun coordinateForPixel(pixel: ScreenCoordinate): Point = projection().coordinateFor(pixel)

    fun coordinateBoundsForCamera(camera: CameraOptions): CoordinateBounds {
        val old = cameraState
        return projection(
            CameraState(
                camera.center ?: old.center, camera.padding ?: old.padding, camera.zoom ?: old.zoom,
                camera.bearing ?: old.bearing, camera.pitch ?: old.pitch,
            ),
        ).bounds()
    }

    /** The camera that fits [coordinates] inside the viewport less [padding], at most at [maxZoom]. */
    internal fun cameraForCoordinates(coordinates: List<Point>, camera: CameraOptions, padding: EdgeInsets?, maxZoom: Double?): CameraOptions {
        // The fit is found with bearing and pitch set to zero, though the returned options keep
        // the camera's own, while the SDK fits with the given bearing and pitch.
        val start = CameraState(camera.center ?: cameraState.center, EdgeInsets(0.0, 0.0, 0.0, 0.0), camera.zoom ?: cameraState.zoom, 0.0, 0.0)
        val view = projection(start)
        val pixels = coordinates.map { view.pixelFor(it) }
        val pad = padding ?: EdgeInsets(0.0, 0.0, 0.0, 0.0)
        val spanX = (pixels.maxOf { it.x } - pixels.minOf { it.x }).coerceAtLeast(1e-9)
        val spanY = (pixels.maxOf { it.y } - pixels.minOf { it.y }).coerceAtLeast(1e-9)
        val fit = minOf((view.width - pad.left - pad.right) / spanX, (view.height - pad.top - pad.bottom) / spanY)
        val zoom = (start.zoom + log2(fit)).let { if (maxZoom != null) minOf(it, maxZoom) else it }
        val center = view.coordinateFor(ScreenCoordinate((pixels.minOf { it.x } + pixels.maxOf { it.x }) / 2, (pixels.minOf { it.y } + pixels.maxOf { it.y }) / 2))
        return camera.toBuilder().center(center).zoom(zoom).padding(pad).build()
    }

    @JvmOverloads
    fun getMetersPerPixelAtLatitude(latitude: Double, zoom: Double = cameraState.zoom): Double =
        cos(Math.toRadians(latitude)) * 2.0 * PI * 6378137.0 / (512.0 * 2.0.pow(zoom) * pixelRatio)

    /** Nothing is drawn, so there is nothing to repaint. */
    fun triggerRepaint() = Unit

    /** No tiles or caches are held, so there is no memory to give back. */
    fun reduceMemoryUse() = Unit

    fun subscribeCameraChanged(callback: CameraChangedCallback): Cancelable = cameraChanged.add(callback::run)
    fun subscribeMapIdle(callback: MapIdleCallback): Cancelable = mapIdle.add(callback::run)
    fun subscribeMapLoaded(callback: MapLoadedCallback): Cancelable = mapLoaded.add(callback::run)
    fun subscribeMapLoadingError(callback: MapLoadingErrorCallback): Cancelable = mapLoadingError.add(callback::run)
    fun subscribeStyleLoaded(callback: StyleLoadedCallback): Cancelable = styleLoaded.add(callback::run)
}
