// Stand-in for the Mapbox Maps SDK v11 snapshotter (not served here). Nothing is rendered: a
// snapshot is a blank bitmap of the size asked for, on which the overlay callback draws, with
// coordinates projected plainly from the snapshotter's camera.
package com.mapbox.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import com.mapbox.geojson.Point

class MapSnapshotOptions private constructor(val size: Size, val pixelRatio: Float) {
    class Builder {
        private var size = Size(512f, 512f)
        private var pixelRatio = 1f
        fun size(size: Size) = apply { this.size = size }
        fun pixelRatio(pixelRatio: Float) = apply { this.pixelRatio = pixelRatio }
        fun build() = MapSnapshotOptions(size, pixelRatio)
    }
}

class SnapshotOverlay internal constructor(val canvas: Canvas, private val projection: Projection) {
    fun screenCoordinate(coordinate: Point): ScreenCoordinate = projection.pixelFor(coordinate)
}

fun interface SnapshotOverlayCallback {
    fun onSnapshotOverlay(overlay: SnapshotOverlay)
}

fun interface SnapshotResultCallback {
    fun onSnapshotResult(bitmap: Bitmap?, errorMessage: String?)
}

interface SnapshotStyleListener {
    fun onDidFinishLoadingStyle(style: Style) {}
    fun onDidFailLoadingStyle(message: String) {}
}

/**
 * The context is not used, and onDidFailLoadingStyle is never called, since loading a style cannot
 * fail here.
 */
class Snapshotter(context: Context, private val options: MapSnapshotOptions) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var styleListener: SnapshotStyleListener? = null
    private var style: Style? = null
    private var camera = CameraState(Point.fromLngLat(0.0, 0.0), EdgeInsets(0.0, 0.0, 0.0, 0.0), 0.0, 0.0, 0.0)
    private var destroyed = false

    fun setStyleListener(listener: SnapshotStyleListener) {
        styleListener = listener
    }

    fun setStyleUri(uri: String) = load(StyleContents(uri, null))

    fun setStyleJson(json: String) = load(StyleContents(null, json))

    private fun load(contents: StyleContents) {
        val loaded = Style(contents)
        style = loaded
        mainHandler.post { if (!destroyed && style === loaded) styleListener?.onDidFinishLoadingStyle(loaded) }
    }

    fun setCamera(cameraOptions: CameraOptions) {
        camera = CameraState(
            cameraOptions.center ?: camera.center, cameraOptions.padding ?: camera.padding,
            cameraOptions.zoom ?: camera.zoom, cameraOptions.bearing ?: camera.bearing, cameraOptions.pitch ?: camera.pitch,
        )
    }

    /**
     * The overlay and result callbacks run at once on the calling thread, while the SDK's snapshot
     * finishes later, after the map has rendered.
     */
    fun start(overlayCallback: SnapshotOverlayCallback?, resultCallback: SnapshotResultCallback) {
        if (destroyed) {
            resultCallback.onSnapshotResult(null, "snapshotter destroyed")
            return
        }
        val width = (options.size.width * options.pixelRatio).toInt().coerceAtLeast(1)
        val height = (options.size.height * options.pixelRatio).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        overlayCallback?.onSnapshotOverlay(
            SnapshotOverlay(Canvas(bitmap), Projection(width.toDouble(), height.toDouble(), options.pixelRatio.toDouble(), camera)),
        )
        resultCallback.onSnapshotResult(bitmap, null)
    }

    fun destroy() {
        destroyed = true
        styleListener = null
    }
}
