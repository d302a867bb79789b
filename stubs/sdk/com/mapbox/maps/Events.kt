// Stand-in for the Mapbox Maps SDK v11 (not served here): the map events and the callbacks that
// subscribe to them.
package com.mapbox.maps

class CameraChanged(val cameraState: CameraState, val timestamp: Long)
class MapIdle(val timestamp: Long)
class MapLoaded(val timestamp: Long)
class MapLoadingError(val message: String, val timestamp: Long)
class StyleLoaded(val timestamp: Long)

fun interface CameraChangedCallback { fun run(eventData: CameraChanged) }
fun interface MapIdleCallback { fun run(eventData: MapIdle) }
fun interface MapLoadedCallback { fun run(eventData: MapLoaded) }
fun interface MapLoadingErrorCallback { fun run(eventData: MapLoadingError) }
fun interface StyleLoadedCallback { fun run(eventData: StyleLoaded) }

/** Answers a feature-state call: an error, or None when it was done. */
fun interface FeatureStateOperationCallback {
    fun run(result: com.mapbox.bindgen.Expected<String, com.mapbox.bindgen.None>)
}
