/*
 * Feeds map location consumers from the latest LocationSnapshot and keeps a heading request
 * running only while the provider is active and has at least one consumer. setActive,
 * registerLocationConsumer and unRegisterLocationConsumer all end in updateHeading. That method
 * calls startRequest or stopRequest only when this condition changes. The callback it hands over
 * carries the headingGeneration current at start.
 */
package com.dalbenex.eltatec.location

import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.locationcomponent.LocationConsumer
import com.mapbox.maps.plugin.locationcomponent.LocationProvider
import com.dalbenex.eltatec.utils.LocationCoordinator
import com.dalbenex.eltatec.utils.LocationSnapshot

internal class UnifiedMapLocationProvider(
    private val stopRequest: () -> Unit,
    private val startRequest: ((Double) -> Unit) -> Unit,
) : LocationProvider {

    internal val consumers = mutableSetOf<LocationConsumer>()
    internal var lastLocation: LocationSnapshot? = null
    internal var isStarted = false
    internal var headingReady = false
    internal var isReleased = false
    internal var headingGeneration = 0

    /**
     * Turning active first replays the stored snapshot to every consumer. The list copy keeps the
     * loop stable if a consumer changes the set.
     */
    fun setActive(active: Boolean) {
        if (isReleased) return
        if (isStarted == active) return
        isStarted = active
        if (active) {
            consumers.toList().forEach(::deliverLocation)
        }
        updateHeading()
    }

    override fun registerLocationConsumer(locationConsumer: LocationConsumer) {
        // A duplicate registration returns early, without emitting again or touching the heading
        // request.
        if (isReleased || !consumers.add(locationConsumer)) return
        if (isStarted) {
            deliverLocation(locationConsumer)
        }
        updateHeading()
    }

    override fun unRegisterLocationConsumer(locationConsumer: LocationConsumer) {
        consumers.remove(locationConsumer)
        updateHeading()
    }

    internal fun updateHeading() {
        val shouldRun = !isReleased && isStarted && consumers.isNotEmpty()
        // For example, the first consumer registering while active gives generation 1 and a start;
        // removing it gives generation 2 and a stop.
        if (shouldRun == headingReady) return
        headingReady = shouldRun
        // Each start or stop gets a new generation so heading callbacks from an older request are ignored.
        val generation = ++headingGeneration
        if (shouldRun) {
            // Kind 0 of MapOverlayLambda forwards each heading as a bearing to the consumers, but
            // only while this generation is still current.
            @Suppress("UNCHECKED_CAST")
            startRequest(MapOverlayLambda(this, generation, 0) as (Double) -> Unit)
        } else {
            stopRequest()
        }
    }

    internal fun deliverLocation(consumer: LocationConsumer) {
        // A snapshot that fails isReasonablyAccurate is withheld entirely, so consumers get
        // neither the point nor the accuracy radius.
        val snapshot = lastLocation?.takeIf(
            LocationCoordinator::isReasonablyAccurate,
        ) ?: return
        consumer.onLocationUpdated(
            *arrayOf(Point.fromLngLat(snapshot.longitude, snapshot.latitude)),
        )
        consumer.onHorizontalAccuracyRadiusUpdated(
            *doubleArrayOf(snapshot.accuracy),
        )
    }
}
