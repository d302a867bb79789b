/*
 * Places 3D models on a Mapbox map by keeping one ModelState per model id and writing each state
 * into the GeoJSON source "ca-models-src" as a point feature with modelUrl, rotation and scale
 * properties. Each animation moves a state toward a target. On each frame, a Choreographer
 * callback posted with a 33 ms delay interpolates every animation, pushes the result to the
 * source, and reposts itself while any animations remain. Pausing cancels the pending frame and,
 * on resume, shifts every animation's start later by the paused time. Switching maps wipes all
 * tracked state.
 */
package com.eltatec.ui.component.main.screen

import android.view.Choreographer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs

/**
 * Keeps the features of the map's model source in sync with the tracked model states.
 */
internal class ExperienceModelLayerController {
    internal var mapboxMap: MapboxMap? = null

    /**
     * Acts only on a real change, so setting the same value twice neither resets the pause clock
     * nor posts a second frame.
     */
    var paused: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                pausedAtMs = System.currentTimeMillis()
                cancelFrame()
            } else {
                val now = System.currentTimeMillis()
                val pausedAt = pausedAtMs
                if (pausedAt != null) {
                    // Example: paused at 10 000 ms and resumed at 10 500 ms, so each startMs moves
                    // 500 ms later and progress resumes where it stopped; the clamp keeps a clock
                    // that stepped back from pulling starts earlier.
                    val elapsed = (now - pausedAt).coerceAtLeast(0L)
                    animations.values.forEach { it.startMs += elapsed }
                }
                pausedAtMs = null
                scheduleFrame()
            }
        }

    var onModelFailed: ((String) -> Unit)? = null

    private var pausedAtMs: Long? = null
    internal val modelIds = HashSet<String>()
    /**
     * Insertion-ordered, so features reach the source in the order ids were first added.
     */
    internal val states = LinkedHashMap<String, ModelState>()
    internal val animations = HashMap<String, Animation>()
    /**
     * Built features keyed by model id, trimmed in updateSource to the ids still in states.
     */
    private val features = HashMap<String, CachedFeature>()
    /**
     * Prevents posting the callback twice; cleared at the start of frame and by cancelFrame.
     */
    internal var frameScheduled = false

    fun setMap(map: MapboxMap?) {
        // Any different map, including null, drops every model, animation and cached feature
        // without touching the old map's source.
        if (map === mapboxMap) return
        mapboxMap = map
        modelIds.clear()
        states.clear()
        animations.clear()
        features.clear()
        cancelFrame()
    }

    /** Takes every model off the map and lets go of it. */
    fun clear() {
        states.clear()
        animations.clear()
        // Pushes the now-empty list so the current map's source is emptied before setMap(null)
        // forgets the map.
        mapboxMap?.let { updateSource(it) }
        setMap(null)
    }

    internal fun scheduleFrame() {
        // The frame loop ends here once no animations remain.
        if (paused || frameScheduled || animations.isEmpty()) return
        frameScheduled = true
        Choreographer.getInstance().postFrameCallbackDelayed(frameCallback, 33L)
    }

    internal fun cancelFrame() {
        if (!frameScheduled) return
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        frameScheduled = false
    }

    private fun frame() {
        frameScheduled = false
        val now = System.currentTimeMillis()
        val finished = mutableListOf<String>()
        animations.forEach { (id, animation) ->
            val t = if (animation.durationMs <= 0L) {
                1.0
            } else {
                ((now - animation.startMs).toDouble() / animation.durationMs.toDouble()).coerceAtMost(1.0)
            }
            // Example: heading 350 toward 10 at t 0.5 gives 0, turning 20 degrees rather than 340.
            states[id] = animation.from.lerpTo(animation.to, t)
            if (t >= 1.0) {
                if (animation.removeWhenDone) {
                    states.remove(id)
                } else {
                    // Settles exactly on the target instead of the interpolated value.
                    states[id] = animation.to
                }
                finished += id
            }
        }
        // Removal waits until after the loop because the map is being iterated.
        finished.forEach { animations.remove(it) }
        mapboxMap?.let { updateSource(it) }
        scheduleFrame()
    }

    internal fun updateSource(map: MapboxMap) {
        features.keys.retainAll(states.keys)
        val out = ArrayList<Feature>(states.size)
        states.forEach { (id, state) ->
            val cached = features[id]
            // Reuse the cached feature while its state is unchanged.
            if (cached != null && cached.state == state) {
                out.add(cached.feature)
            } else {
                // Rotation is [pitch, 0, heading + 180], so heading 90 is sent as 270.
                val rotation = JsonArray()
                rotation.add(state.pitch)
                rotation.add(0)
                rotation.add(state.heading + 180.0)
                // Scale is [horizontal·scale, horizontal·scale, vertical·scale]: horizontal 2,
                // vertical 3, scale 0.5 give [1, 1, 1.5].
                val scale = JsonArray()
                scale.add(state.horizontal * state.scale)
                scale.add(state.horizontal * state.scale)
                scale.add(state.vertical * state.scale)
                val properties = JsonObject()
                properties.addProperty("modelUrl", state.modelId)
                properties.add("rotation", rotation)
                properties.add("scale", scale)
                // The model's key becomes the feature id.
                val feature = Feature.fromGeometry(Point.fromLngLat(state.lng, state.lat), properties, id)
                features[id] = CachedFeature(state = state, feature = feature)
                out.add(feature)
            }
        }
        // If the style has no source with this id, the update is skipped.
        map.getSourceAs<GeoJsonSource>("ca-models-src")
            ?.featureCollection(FeatureCollection.fromFeatures(out))
    }

    /**
     * One instance, so cancelFrame removes the same callback that scheduleFrame posted.
     */
    private val frameCallback = FrameAnimator(this, 0)

    /**
     * startMs is mutable so resuming from a pause can shift it; removeWhenDone chooses between
     * leaving the target state in place or dropping the model.
     */
    internal class Animation(
        val to: ModelState,
        val from: ModelState,
        var startMs: Long,
        val durationMs: Long,
        val removeWhenDone: Boolean,
    )

    private data class CachedFeature(
        val state: ModelState,
        val feature: Feature,
    )

    /**
     * Data-class equality over all eight fields is what the cache compares, so any change, modelId
     * included, rebuilds the feature.
     */
    data class ModelState(
        val lat: Double,
        val lng: Double,
        val heading: Double,
        val pitch: Double,
        val scale: Double,
        val modelId: String,
        val horizontal: Double,
        val vertical: Double,
    ) {
        /** The state [t] (0..1) of the way to [to]: heading turns the shorter way, the model is the target's. */
        fun lerpTo(to: ModelState, t: Double): ModelState = ModelState(
            lat = lat + (to.lat - lat) * t,
            lng = lng + (to.lng - lng) * t,
            heading = heading + (((to.heading - heading + 540).mod(360.0)) - 180) * t,
            pitch = pitch + (to.pitch - pitch) * t,
            scale = scale + (to.scale - scale) * t,
            modelId = to.modelId,
            horizontal = horizontal + (to.horizontal - horizontal) * t,
            vertical = vertical + (to.vertical - vertical) * t,
        )
    }

    data class ModelTarget(
        val state: ModelState,
        val loopMotion: CaLoopMotion?,
    )
}
