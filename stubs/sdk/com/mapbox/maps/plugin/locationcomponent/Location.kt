// Stand-in for the Mapbox Maps SDK v11 location component (not served here): it takes locations
// from the provider set on it and keeps the last one, its settings and the bearing listeners.
// Nothing is drawn.
package com.mapbox.maps.plugin.locationcomponent

import android.animation.ValueAnimator
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.locationcomponent.generated.LocationComponentSettings

interface LocationConsumer {
    fun onLocationUpdated(vararg location: Point, options: (ValueAnimator.() -> Unit)? = null)
    fun onBearingUpdated(vararg bearing: Double, options: (ValueAnimator.() -> Unit)? = null)
    fun onHorizontalAccuracyRadiusUpdated(vararg radius: Double, options: (ValueAnimator.() -> Unit)? = null)
}

interface LocationProvider {
    fun registerLocationConsumer(locationConsumer: LocationConsumer)
    fun unRegisterLocationConsumer(locationConsumer: LocationConsumer)
}

fun interface OnIndicatorBearingChangedListener {
    fun onIndicatorBearingChanged(bearing: Double)
}

/**
 * The SDK exposes this plugin as an interface. Here it is a concrete class, and lastLocation and
 * lastAccuracyRadius exist only in this stub, each keeping the final value of the latest update.
 */
class LocationComponentPlugin internal constructor() : LocationConsumer {
    private var provider: LocationProvider? = null
    private val bearingListeners = LinkedHashSet<OnIndicatorBearingChangedListener>()
    var settings: LocationComponentSettings = LocationComponentSettings.Builder().build()
        private set
    var lastLocation: Point? = null
        private set
    var lastAccuracyRadius: Double? = null
        private set

    fun getLocationProvider(): LocationProvider? = provider

    fun setLocationProvider(locationProvider: LocationProvider) {
        provider?.unRegisterLocationConsumer(this)
        provider = locationProvider
        locationProvider.registerLocationConsumer(this)
    }

    fun updateSettings(block: LocationComponentSettings.Builder.() -> Unit) {
        settings = settings.toBuilder().apply(block).build()
    }

    fun addOnIndicatorBearingChangedListener(listener: OnIndicatorBearingChangedListener) { bearingListeners.add(listener) }
    fun removeOnIndicatorBearingChangedListener(listener: OnIndicatorBearingChangedListener) { bearingListeners.remove(listener) }

    override fun onLocationUpdated(vararg location: Point, options: (ValueAnimator.() -> Unit)?) {
        location.lastOrNull()?.let { lastLocation = it }
    }

    /**
     * Listeners get only the last bearing, and they get it at once. The options animator is
     * ignored, while the SDK animates the indicator and reports the bearing as it turns.
     */
    override fun onBearingUpdated(vararg bearing: Double, options: (ValueAnimator.() -> Unit)?) {
        val last = bearing.lastOrNull() ?: return
        bearingListeners.toList().forEach { it.onIndicatorBearingChanged(last) }
    }

    override fun onHorizontalAccuracyRadiusUpdated(vararg radius: Double, options: (ValueAnimator.() -> Unit)?) {
        radius.lastOrNull()?.let { lastAccuracyRadius = it }
    }
}

val MapView.location: LocationComponentPlugin get() = locationPlugin
