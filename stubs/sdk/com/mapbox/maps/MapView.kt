// Stand-in for the Mapbox Maps SDK v11 (not served here): the map view is a plain FrameLayout
// (nothing is drawn) that owns a MapboxMap projecting over its size, and its plugins.
package com.mapbox.maps

import android.content.Context
import android.graphics.Bitmap
import android.widget.FrameLayout
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.logo.LogoPlugin

class MapInitOptions @JvmOverloads constructor(
    val context: Context,
    val cameraOptions: CameraOptions? = null,
    val textureView: Boolean = false,
    val styleUri: String? = Style.STANDARD,
    val mapName: String = "",
)

open class MapView @JvmOverloads constructor(
    context: Context,
    mapInitOptions: MapInitOptions = MapInitOptions(context),
) : FrameLayout(context) {
    fun interface OnSnapshotReady {
        fun onSnapshotReady(bitmap: Bitmap?)
    }

    val mapboxMap: MapboxMap = MapboxMap({ width to height }, context.resources.displayMetrics.density)

    @Deprecated("Use mapboxMap", ReplaceWith("mapboxMap"))
    @JvmName("getMapboxMapDeprecated")
    fun getMapboxMap(): MapboxMap = mapboxMap

    internal val gesturesPlugin = GesturesPlugin()
    internal val locationPlugin = LocationComponentPlugin()
    internal val logoPlugin = LogoPlugin()

    /** Nothing is drawn, so the snapshot is a blank bitmap of the view's size (null before layout). */
    fun snapshot(listener: OnSnapshotReady) {
        listener.onSnapshotReady(if (width > 0 && height > 0) Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) else null)
    }

    // Lifecycle hooks: there is no renderer to start, stop or free.
    fun onStart() = Unit
    fun onStop() = Unit
    fun onDestroy() = Unit

    init {
        mapInitOptions.cameraOptions?.let(mapboxMap::setCamera)
        mapInitOptions.styleUri?.let(mapboxMap::loadStyle)
    }
}
