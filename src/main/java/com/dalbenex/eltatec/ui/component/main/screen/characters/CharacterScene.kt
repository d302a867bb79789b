/*
 * Keeps a set of animated 3D characters on a Mapbox map in step with a stream of game objects.
 * update turns each object into a CharacterState and then either creates a CharacterTrack for its
 * id or retargets the existing one: position easing, clip blending, size and tint easing, and
 * entrance or exit. It also starts one background load per model URL, which downloads, caches and
 * bakes the glTF into a CharacterAsset. After that it rebuilds the draw list, makes sure the
 * custom layer exists and asks Choreographer for a frame. doFrame repeats that rebuild on every
 * frame until no tracks remain or the scene is hidden. The generation counter is bumped by reset,
 * and late load results and renderer failures that carry an older generation are dropped.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.style.layers.CustomLayer
import com.mapbox.maps.extension.style.layers.addLayer
import com.dalbenex.eltatec.data.model.websocket.GeoGameAnimation
import com.dalbenex.eltatec.data.model.websocket.GeoGameAnimationPhase
import com.dalbenex.eltatec.data.model.websocket.GeoGameObject
import com.dalbenex.eltatec.data.model.websocket.PlanetModelDimensions
import com.eltatec.ui.component.main.screen.PlanetMapPaint
import com.dalbenex.eltatec.ui.component.theme.SolarPhase
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Acts as its own Choreographer frame callback. account only selects the cache folder for
 * downloaded models. failureCallback receives a model URL the first time that URL is added to this
 * scene's failed set.
 */
class CharacterScene(
    context: Context,
    private val scope: CoroutineScope,
    private val account: String,
    private val failureCallback: (String) -> Unit,
) : Choreographer.FrameCallback {
    /**
     * The application context is held instead of the caller's, because load coroutines may outlive
     * the screen that built the scene.
     */
    private val appContext = context.applicationContext
    /**
     * bridge.states maps object id to the last heading used, so a character keeps facing the same
     * way when later updates omit modelHeading.
     */
    private val bridge = CharacterBridge()
    /**
     * One track per object id. Entries leave through TrackExpiryPredicate, markFailed or reset.
     */
    private val tracks = mutableMapOf<String, CharacterTrack>()
    /**
     * Baked models keyed by URL, so characters sharing a model are downloaded and baked once.
     */
    private val assets = mutableMapOf<String, CharacterAsset>()
    /**
     * At most one in-flight load per URL. Entries are not removed when a load finishes, so this
     * map also stops a URL from being loaded twice in one generation.
     */
    private val loadJobs = mutableMapOf<String, Job>()
    /**
     * URLs that failed in this scene. update adds them to the caller's failed set and skips them
     * until reset clears the set.
     */
    private val failedUrls = mutableSetOf<String>()
    /**
     * Used by the renderer's failure callback to get back onto the main thread before touching
     * scene state.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    var map: MapboxMap? = null
    internal var layer: CharacterLayer? = null
    /**
     * Bumped by reset. Async work captures it at start and discards its result if it has changed
     * since.
     */
    internal var generation = 0
    /**
     * Guards against posting more than one pending Choreographer callback at a time.
     */
    private var frameRequested = false
    var released = false
    /**
     * Frames run and draws are produced only while both visible and active are true.
     */
    private var visible = true
    private var active = true
    /**
     * Copied into a layer's lighting only when syncLayer creates that layer, so a later change
     * reaches only the next layer created.
     */
    var solarPhase = SolarPhase.DAY
    /**
     * The last objects and failed set are kept so a finished load can rerun update with the same
     * input.
     */
    private var objects = listOf<GeoGameObject>()
    private var lastFailedUrls = setOf<String>()
    /**
     * The startTime of the current scene. A different non-null startTime wipes all tracks.
     */
    private var sceneKey: String? = null

    /**
     * Drops every character and pending load but keeps the map, objects, sceneKey and visibility,
     * so a later update can rebuild from scratch.
     */
    fun reset() {
        // Incremented first, so a load that completes despite cancellation still sees a stale
        // generation and discards its result.
        generation++
        loadJobs.values.forEach { it.cancel() }
        loadJobs.clear()
        tracks.clear()
        bridge.states.clear()
        assets.clear()
        failedUrls.clear()
        // Removing the callback and clearing the flag together lets scheduleFrame post again
        // later.
        if (frameRequested) Choreographer.getInstance().removeFrameCallback(this)
        frameRequested = false
        removeLayer()
    }

    /** Ends the scene for good: pending loads stop, the layer leaves the map, later calls do nothing. */
    fun release() {
        // A second call returns here, and update, syncLayer and doFrame all check released, so the
        // scene stays inert.
        if (released) return
        released = true
        reset()
        map = null
    }

    /**
     * Hiding keeps tracks and assets, so showing again resumes the same characters without
     * reloading them.
     */
    fun updateVisibility(
        visible: Boolean,
        active: Boolean,
    ) {
        this.visible = visible
        this.active = active
        if (!visible || !active) {
            if (frameRequested) Choreographer.getInstance().removeFrameCallback(this)
            frameRequested = false
            // Emptying the draws and forcing one repaint clears characters already on screen,
            // since no further frames will run.
            layer?.draws = emptyList()
            map?.triggerRepaint()
        } else {
            // On show, draws are rebuilt for the current time, the layer is re-added if the style
            // lost it, and the frame loop restarts.
            updateDraws()
            syncLayer()
            scheduleFrame()
        }
    }

    /**
     * Must run on the main thread, because loads resume on Dispatchers.Main and call back into it.
     * startTime identifies the scene, and tracksTime true empties it. Each call describes the full
     * set of live objects, and any track whose id is missing starts its exit.
     */
    fun update(
        objects: List<GeoGameObject>,
        failedUrls: Set<String>,
        startTime: String?,
        tracksTime: Boolean,
    ) {
        if (released) return
        // A null startTime never triggers a reset, which is why the post-load rerun passes null.
        if ((startTime != null && sceneKey != startTime) || tracksTime) {
            reset()
            sceneKey = startTime
        }
        // With tracksTime set, the scene is reset on every call and no characters are built.
        if (tracksTime) {
            this.objects = emptyList()
            return
        }
        this.objects = objects
        lastFailedUrls = failedUrls
        // The caller's failed URLs plus locally failed ones. resolveModelUrl receives both so it
        // can pick around them.
        val failed = failedUrls + this.failedUrls
        val states =
            objects.mapNotNull { obj ->
                val url = resolveModelUrl(obj, failed) ?: return@mapNotNull null
                val character = obj.assets!!.character3d!!
                // Index 0 is treated as latitude (±90) and index 1 as longitude (±180). Non-finite
                // values and exactly (0, 0) drop the object.
                val placement =
                    obj.shape?.center?.takeIf { coord ->
                        coord.size >= 2 &&
                                coord[0].isFinite() &&
                                coord[1].isFinite() &&
                                coord[0] in -90.0..90.0 &&
                                coord[1] in -180.0..180.0 &&
                                !(coord[0] == 0.0 && coord[1] == 0.0)
                    } ?: return@mapNotNull null
                val modelHeading = obj.assets.modelHeading?.takeIf { it.isFinite() }
                // Priority: the object's own heading, then the remembered one, then 0. The result
                // is stored back so it carries into the next update.
                val heading = modelHeading ?: bridge.states[obj.id] ?: 0.0
                bridge.states[obj.id] = heading
                val size = obj.modelSize!!
                val assetRatio = assets[url]?.widthRatio?.toDouble()
                // Before the asset is loaded the footprint is square, with width equal to the
                // height. Once loaded, size.scale receives the model's width-to-height ratio.
                // Either path yields (0, 0) when no size is available.
                val (width, height) =
                    if (assetRatio == null) {
                        size.heightMeters?.toDouble()?.let { it to it } ?: (0.0 to 0.0)
                    } else {
                        size.scale(PlanetModelDimensions(assetRatio, 1.0)) ?: (0.0 to 0.0)
                    }
                // For example " Walk " normalises to "walk". Any other action, including null,
                // becomes "idle".
                val action =
                    obj.renderState
                        ?.action
                        ?.trim()
                        ?.lowercase()
                        ?.takeIf { it == "walk" || it == "run" } ?: "idle"
                val authoredSpeed =
                    when (action) {
                        "walk" -> CharacterBridge.positiveOr(character.walkSpeed, 1.2)
                        "run" -> CharacterBridge.positiveOr(character.runSpeed, 3.5)
                        else -> 0.0
                    }
                val reportedSpeed =
                    obj.renderState
                        ?.speed
                        ?.takeIf { speed -> speed.isFinite() && speed > 0 }
                // Playback rate matches the animation to the reported ground speed. With an
                // authored walk speed of 1.2, height 1.8 and reported speed 2.4, the rate is 2.4 /
                // (1.2 × 1.8 / 1.8) = 2.0. The result is clamped to 0.1–4.0 below. Without a speed
                // or height the rate is 1.
                val rateTarget = if (reportedSpeed != null && authoredSpeed > 0 && height > 0) reportedSpeed / (authoredSpeed * height / 1.8) else 1.0
                val animation = obj.animation ?: GeoGameAnimation()
                val tintName = obj.renderState?.tint?.trim().orEmpty()
                val tintOpacity = obj.renderState?.tintOpacity
                // RGBA multiplier; an empty tint leaves the model untouched
                val tint =
                    if (tintName.isEmpty()) {
                        listOf(1f, 1f, 1f, 1f)
                    } else {
                        // A missing tintOpacity is read as "opaque". White keeps the model's
                        // colours and only applies the opacity.
                        val opacity = PlanetMapPaint.opacityFor(tintOpacity ?: "opaque").toFloat()
                        if (tintName.equals("white", ignoreCase = true)) {
                            listOf(1f, 1f, 1f, opacity)
                        } else {
                            val color = PlanetMapPaint.argbColor(tintName, tintOpacity)
                            // Splits the ARGB int into red, green and blue fractions. For
                            // 0xFF3366CC that gives 0.2, 0.4 and 0.8, followed by the opacity.
                            listOf(16, 8, 0).map { shift -> (color shr shift and 255) / 255f } + opacity
                        }
                    }
                CharacterState(
                    id = obj.id,
                    url = url,
                    placement = CharacterPlacement(placement[0], placement[1], heading),
                    clip = obj.renderState?.clip ?: action,
                    rate = rateTarget.coerceIn(0.1, 4.0),
                    height = height,
                    tint = tint,
                    entrance = animation.phase("appear"),
                    exit = animation.phase("disappear"),
                    appearanceUpdate = animation.phase("update"),
                    named = obj.renderState?.clip != null,
                    loops = obj.renderState?.clipLoop ?: true,
                    fallback = action,
                    transitions = obj.renderState?.clipTransitions.orEmpty(),
                    durations = emptyMap(),
                    width = width,
                )
            }
        // Headings of objects that are no longer present are forgotten, so a returning id starts
        // fresh.
        val activeIds = states.mapTo(mutableSetOf()) { it.id }
        bridge.states.keys.retainAll(activeIds)
        // One timestamp in seconds is shared by every track change in this update, so their
        // easings line up.
        val time = SystemClock.uptimeMillis() / 1000.0
        // Ids without a track are about to appear.
        val pending = states.filter { it.id !in tracks }
        val center = map?.cameraState?.center
        // When several characters appear at once, the one nearest the camera lands first
        val priorityId =
            if (pending.size > 1) {
                // With no camera centre every distance is 0, so the first pending state wins.
                pending.minByOrNull { state ->
                    if (center == null) {
                        0.0
                    } else {
                        state.placement.distanceTo(CharacterPlacement(center.latitude(), center.longitude(), 0.0))
                    }
                }?.id
            } else {
                null
            }
        // Each state either creates a track or retargets the existing one, then makes sure its
        // model is loaded or loading.
        states.forEach { item ->
            val transitionDurations =
                if (item.transitions.isEmpty()) {
                    emptyMap()
                } else {
                    // Durations come from the loaded asset's clips, keyed by lowercase name, with
                    // the first clip of a name winning. They stay empty until the asset arrives,
                    // and the post-load rerun fills them in.
                    assets[item.url]
                        ?.clips
                        ?.groupBy { it.name.lowercase() }
                        ?.mapValues { it.value.first().duration.toDouble() }
                        .orEmpty()
                }
            val state = item.copy(transitions = item.transitions, durations = transitionDurations)
            val existing = tracks[state.id]
            if (existing == null) {
                // Only the priority character starts its entrance now. The others wait about 0.167
                // s. With a single newcomer priorityId is null and none of them wait.
                val delay = if (priorityId == null || state.id == priorityId) 0.0 else 0.166_666_666_666_666_66
                tracks[state.id] =
                    CharacterTrack().apply {
                        this@apply.state = state
                        // The active flag is true only for the priority character or a lone
                        // newcomer. It decides whether the landing hop plays.
                        active = priorityId == null || state.id == priorityId
                        startPlacement = state.placement
                        endPlacement = state.placement
                        moveStart = time
                        // spawnDelay holds the time of the last update for this track. The next
                        // update measures moveDuration from it.
                        spawnDelay = time
                        clock =
                            CharacterClock(
                                state.clip,
                                time,
                                if (state.named && !state.loops) {
                                    0.0
                                } else {
                                    // Stable per-character phase offset from a 64-bit FNV-1a hash of the id
                                    var hash = 0xcbf29ce484222325UL
                                    for (byte in state.id.toByteArray()) {
                                        hash = (hash xor byte.toUByte().toULong()) * 1099511628211UL
                                    }
                                    (hash % 1000UL).toDouble() / 100
                                },
                                state.rate,
                                state.named,
                                state.loops,
                                state.fallback,
                            )
                        clipName = state.clip
                        fading = state.named
                        looping = state.loops
                        blendDuration = 0.25
                        // lastTime and phaseStart hold the height and width that the size easing
                        // starts from. tintFrom is the tint it starts from, and tintStart and
                        // tintPhase time that easing.
                        lastTime = state.height
                        phaseStart = state.width
                        tintFrom = state.tint
                        tintStart = time
                        tintPhase = GeoGameAnimationPhase()
                        clockStart = time
                        entranceStart = time + delay
                        exitValue = 1.0
                    }
            } else {
                // A change of size or tint restarts the easing from the value currently shown, so
                // nothing jumps.
                if (state.height != existing.state.height || state.width != existing.state.width || state.tint != existing.state.tint) {
                    val hadModel = existing.state.height > 0
                    existing.lastTime =
                        if (!hadModel && state.height > 0) {
                            state.height
                        } else {
                            existing.lastTime +
                                CharacterTrack.easeProgress(existing.tintPhase, time - existing.tintStart) * (existing.state.height - existing.lastTime)
                        }
                    existing.phaseStart =
                        if (!hadModel && state.height > 0) {
                            state.width
                        } else {
                            existing.phaseStart +
                                CharacterTrack.easeProgress(existing.tintPhase, time - existing.tintStart) * (existing.state.width - existing.phaseStart)
                        }
                    // The current blended tint becomes the new start, so a change in mid-fade
                    // continues smoothly.
                    existing.tintFrom = existing.interpolateTint(time)
                    existing.tintStart = time
                    existing.tintPhase = state.appearanceUpdate
                }
                existing.state = state
                // An object that returns while exiting fades back in from its current opacity.
                // active is cleared, so it does not hop again.
                if (existing.exitStart != null) {
                    existing.entranceValue = existing.computeOpacity(time)
                    existing.entranceStart = time
                    existing.active = false
                    existing.exitStart = null
                    existing.fading = false
                }
                // Movement eases from where the character is drawn now. A jump larger than 150 in
                // distanceTo's units teleports it to the new spot.
                val smoothFrom =
                    existing.interpolatePlacement(time).let { current ->
                        if (current.distanceTo(state.placement) > 150.0) state.placement else current
                    }
                existing.startPlacement = smoothFrom
                existing.endPlacement = state.placement
                existing.moveStart = time
                // The glide lasts as long as the gap since the previous update, clamped to about
                // 0.0042–0.5 s. Updates 0.2 s apart give a 0.2 s glide.
                existing.moveDuration = (time - existing.spawnDelay).coerceIn(0.004166666666666667, 0.5)
                existing.spawnDelay = time
                if (state.named) {
                    // A queued clip whose start time has passed, because its transition clip
                    // finished, becomes the current clock and crossfades from the transition.
                    existing.anchorClock?.takeIf { time >= it.anchor }?.also { pending ->
                        existing.previousClock = existing.clock
                        existing.clock = pending
                        existing.clockStart = pending.anchor
                        existing.blendDuration = 0.333_333_333_333_333_3
                        existing.smooth = true
                        existing.anchorClock = null
                    }
                    val requested =
                        CharacterClock(
                            state.clip,
                            time,
                            0.0,
                            state.rate,
                            true,
                            state.loops,
                            state.fallback,
                        )
                    // Re-requesting the clip already playing does not restart it. Only a rate
                    // change is applied.
                    if (existing.fading && state.clip == existing.clipName && state.loops == existing.looping) {
                        if ((existing.anchorClock == null) &&
                            (existing.clock.clip == state.clip) &&
                            (existing.clock.rate != state.rate)
                        ) {
                            // The clock is rebased so its playback position does not jump. With
                            // offset 0, anchor 10, rate 1 and time 12, the new clock has offset 2,
                            // anchor 12 and the new rate.
                            val current = existing.clock
                            existing.clock =
                                current.copy(
                                    offset = current.offset + (time - current.anchor) * current.rate,
                                    anchor = time,
                                    rate = state.rate,
                                )
                        }
                    } else {
                        // A transition clip is looked up by the key "old>new" and only when
                        // switching from one named clip to another.
                        val transition =
                            if (existing.fading) {
                                state.transitions["${existing.clipName}>${state.clip}"]
                            } else {
                                null
                            }
                        existing.clipName = state.clip
                        existing.fading = true
                        existing.looping = state.loops
                        val current = existing.resolveClocks(time)
                        // resolveClocks yields the incoming clock, the outgoing clock and the
                        // blend. Below a blend of 0.5 the outgoing clock still dominates, so it
                        // becomes the clock faded from.
                        existing.previousClock = current.second.takeIf { current.third < 0.5 } ?: current.first
                        existing.clockStart = time
                        existing.blendDuration = 0.333_333_333_333_333_3
                        existing.smooth = true
                        val transitionDuration =
                            transition?.let { state.durations[it.lowercase()] } ?: 0.0
                        // The transition plays once, and the requested clip is queued at its end.
                        // A 0.6 s transition at rate 1.5 queues the clip at time + 0.4.
                        if (transition != null && transitionDuration > 0) {
                            val playbackRate = max(state.rate, 0.1)
                            existing.clock = CharacterClock(transition, time, 0.0, playbackRate, true, false, state.fallback)
                            existing.anchorClock =
                                requested.copy(
                                    anchor = time + transitionDuration / playbackRate,
                                )
                        } else {
                            existing.clock = requested
                            existing.anchorClock = null
                        }
                    }
                } else {
                    // Unnamed clips drop any queued clip and always loop. switchClip decides how
                    // the change is applied.
                    existing.anchorClock = null
                    existing.clipName = state.clip
                    existing.fading = false
                    existing.looping = true
                    existing.blendDuration = 0.25
                    existing.smooth = false
                    existing.switchClip(state.rate, time, state.clip)
                }
            }
            val url = state.url
            // A URL that is loaded, loading or failed is not requested again.
            if (url !in assets && url !in loadJobs && url !in this.failedUrls) {
                val requestGeneration = generation
                // The model is fetched off the main thread and handed back to it, where the scene's
                // tracks, layer and frame callback live (the scope's own dispatcher may not be main).
                loadJobs[url] =
                    scope.launch(Dispatchers.Main) {
                        try {
                            val asset = loadAsset(appContext, account, url)
                            // A scene that was reset or released in the meantime discards the
                            // asset.
                            if (released || requestGeneration != generation) return@launch
                            assets[url] = asset
                            // Rerunning update with the stored input rebuilds states now that the
                            // width ratio and clip durations are known. A null startTime ensures
                            // this cannot reset the scene.
                            update(this@CharacterScene.objects, lastFailedUrls, null, false)
                            map?.triggerRepaint()
                        } catch (exception: CancellationException) {
                            // Cancellation, as from reset, is rethrown so it is not recorded as a
                            // model failure.
                            throw exception
                        } catch (exception: Exception) {
                            if (released || requestGeneration != generation) return@launch
                            markFailed(url)
                        }
                    }
            }
        }
        // Each track with no matching object starts its exit once. Tracks already exiting are
        // skipped so their timing is kept.
        tracks.filterKeys { it !in activeIds }.forEach { (_, track) ->
            if (track.exitStart != null) return@forEach
            // The exit starts from the current opacity, so an exit during the entrance fades from
            // a partly visible state.
            track.exitValue = track.computeOpacity(time)
            track.exitStart = time
            // When the exit phase has a duration, it starts about 0.167 s after the exit time.
            track.exitOffset = if (CharacterTrack.phaseDuration(track.state.exit) > 0) 0.166_666_666_666_666_66 else 0.0
            // The character freezes where it is now and switches to idle at rate 1.
            val endPlacement = track.interpolatePlacement(time)
            track.endPlacement = endPlacement
            track.startPlacement = endPlacement
            track.moveDuration = 0.0
            track.anchorClock = null
            track.blendDuration = 0.25
            track.smooth = false
            track.switchClip(1.0, time, "idle")
        }
        // TrackExpiryPredicate decides, at this time, which tracks to drop.
        tracks.entries.removeAll(TrackExpiryPredicate(time))
        updateDraws()
        syncLayer()
        scheduleFrame()
    }

    /**
     * Adds the custom layer when there are tracks and the style lacks it, and removes it when
     * there are none. Nothing happens without a map or a loaded style.
     */
    internal fun syncLayer() {
        if (released) return
        val current = map ?: return
        val style = current.style ?: return
        if (tracks.isEmpty()) {
            removeLayer()
            return
        }
        if (!style.styleLayerExists(LAYER_ID)) {
            val layerGeneration = generation
            // lateinit lets the failure callback refer to the renderer it belongs to.
            lateinit var renderer: CharacterLayer
            renderer =
                CharacterLayer { failedUrl ->
                    mainHandler.post {
                        // Renderer failures may arrive off the main thread. They are posted back
                        // and ignored if the scene was reset, released or given a newer layer.
                        if (!released && layerGeneration == generation && layer === renderer) markFailed(failedUrl)
                    }
                }
            renderer.lighting = solarPhase
            layer = renderer
            updateDraws()
            try {
                // Added in the map style's "middle" slot and drawn only from zoom 14 up.
                style.addLayer(
                    CustomLayer(LAYER_ID, renderer).slot("middle").minZoom(14.0),
                )
            } catch (exception: Exception) {
                // If the layer cannot be added, every model in use is marked failed, which removes
                // those tracks.
                layer = null
                tracks.values.map { it.state.url }.distinct().forEach(::markFailed)
            }
        }
    }

    /**
     * Clears the flag before the work, so scheduleFrame at the end can post the next frame. The
     * loop ends on its own once scheduleFrame's conditions fail.
     */
    override fun doFrame(frameTimeNanos: Long) {
        frameRequested = false
        if (released) return
        val time = SystemClock.uptimeMillis() / 1000.0
        tracks.entries.removeAll(TrackExpiryPredicate(time))
        updateDraws()
        syncLayer()
        map?.triggerRepaint()
        scheduleFrame()
    }

    /**
     * Builds the renderer's per-frame input. Tracks whose model has not loaded yet are skipped and
     * so not drawn.
     */
    private fun updateDraws() {
        val layer = layer ?: return
        val time = SystemClock.uptimeMillis() / 1000.0
        layer.draws =
            if (!visible || !active) {
                emptyList()
            } else {
                tracks.values.mapNotNull { track ->
                    val asset = assets[track.state.url] ?: return@mapNotNull null
                    // Launch speed of the landing hop, one tenth of the model height high
                    val velocity =
                        sqrt(
                            2 * 9.81 * 0.1 * track.state.height,
                        )
                    // A parabolic hop after the entrance phase, for active tracks only. For height
                    // 1.8 the launch speed is √(2 × 9.81 × 0.18) ≈ 1.88 m/s, the hop lasts 2 ×
                    // 1.88 / 9.81 ≈ 0.38 s, and it peaks at 0.18 m.
                    val lift =
                        (time - track.entranceStart - CharacterTrack.phaseDuration(track.state.entrance)).let { state ->
                            if (!track.active || state <= 0 || state >= 2 * velocity / 9.81) 0.0 else velocity * state - 9.81 * state * state / 2
                        }
                    val clocks = track.resolveClocks(time)
                    // Height and width ease from the stored start values to the state's values
                    // along tintPhase, the same curve and start time as the tint.
                    CharacterDraw(
                        state = track.state,
                        asset = asset,
                        pose =
                            CharacterPose(
                                placement = track.interpolatePlacement(time),
                                scale = track.computeOpacity(time),
                                hop = lift,
                                incoming = clocks.first,
                                outgoing = clocks.second,
                                blend = clocks.third,
                                height = track.lastTime + CharacterTrack.easeProgress(track.tintPhase, time - track.tintStart) * (track.state.height - track.lastTime),
                                tint = track.interpolateTint(time),
                                width = track.phaseStart + CharacterTrack.easeProgress(track.tintPhase, time - track.tintStart) * (track.state.width - track.phaseStart),
                            ),
                        time = time,
                    )
                }
            }
    }

    /**
     * Only one callback is ever pending. Hidden, inactive, empty or map-less scenes stop the loop.
     */
    private fun scheduleFrame() {
        if (released || !visible || !active || map == null || tracks.isEmpty() || frameRequested) return
        frameRequested = true
        Choreographer.getInstance().postFrameCallback(this)
    }

    /**
     * The first failure of a URL reports it and removes its tracks at once, with no exit. Repeat
     * failures return here.
     */
    internal fun markFailed(url: String) {
        if (!failedUrls.add(url)) return
        failureCallback(url)
        tracks.entries.removeAll { (_, track) -> (track.state.url == url) }
        updateDraws()
        syncLayer()
    }

    /**
     * Draws are cleared before removal, so a renderer still held elsewhere has nothing left to
     * draw.
     */
    internal fun removeLayer() {
        layer?.draws = emptyList()
        map?.style
            ?.takeIf { it.styleLayerExists(LAYER_ID) }
            ?.removeStyleLayer(LAYER_ID)
        layer = null
    }

    internal companion object {
        private const val LAYER_ID = "planet-characters"
        /**
         * Limit for both a cached file and a download, 25 MiB.
         */
        private const val MAX_MODEL_BYTES = 25L * 1024 * 1024

        /**
         * One OkHttp client is created on first use and shared by every scene.
         */
        val client by lazy {
            OkHttpClient()
        }

        /**
         * Reads the .glb from cache or the network on the IO dispatcher, then bakes every
         * animation frame into half-float vertex arrays on the Default dispatcher. Any failure
         * throws, and the caller marks the URL failed.
         */
        suspend fun loadAsset(
            context: Context,
            account: String,
            url: String,
        ): CharacterAsset {
            val bytes =
                withContext(Dispatchers.IO) {
                    // The cache lives under a folder named by the account's hash, with one file
                    // per URL hash, so no raw URL or account appears in paths.
                    val directory = File(context.cacheDir, "planet-characters/${account.sha256Hex()}")
                    val cached = File(directory, "${url.sha256Hex()}.glb")
                    // A cached file over the limit is ignored and the model is downloaded again.
                    if (cached.isFile && cached.length() <= MAX_MODEL_BYTES) {
                        ensureActive()
                        cached.readBytes()
                    } else {
                        val call = client.newCall(Request.Builder().url(url).build())
                        // execute() blocks and does not see coroutine cancellation. This child
                        // waits for cancellation and then cancels the call so execute() returns.
                        // It is cancelled in the finally block, or withContext would wait for it
                        // forever.
                        val cancellation =
                            CoroutineScope(coroutineContext).launch(
                                Dispatchers.Unconfined,
                            ) {
                                try {
                                    awaitCancellation()
                                } finally {
                                    call.cancel()
                                }
                            }
                        try {
                            call.execute().use { response ->
                                if (!response.isSuccessful) throw IOException("Model response failed")
                                val body = response.body ?: throw IOException("Empty model")
                                // contentLength can be -1 when unknown, so the size is also
                                // checked while streaming.
                                if (body.contentLength() > MAX_MODEL_BYTES) throw IOException("Model exceeds 25 MB")
                                val output = ByteArrayOutputStream()
                                body.byteStream().use { input ->
                                    val buffer = ByteArray(32768)
                                    while (true) {
                                        coroutineContext.ensureActive()
                                        val count = input.read(buffer)
                                        if (count < 0) break
                                        // The check runs before each write, so a body never grows
                                        // past 25 MiB in memory.
                                        if (output.size().toLong() + count > MAX_MODEL_BYTES) throw IOException("Model exceeds 25 MB")
                                        output.write(buffer, 0, count)
                                    }
                                }
                                val data = output.toByteArray()
                                coroutineContext.ensureActive()
                                if (directory.isDirectory || directory.mkdirs()) {
                                    // The file is written under a temporary name and renamed into
                                    // place, so a reader never sees a partly written cache file.
                                    // The finally delete clears the temporary file if rename fails
                                    // or cancellation hits. Either way the bytes are still
                                    // returned.
                                    val temporary = File.createTempFile("character-", ".part", directory)
                                    try {
                                        temporary.writeBytes(data)
                                        coroutineContext.ensureActive()
                                        temporary.renameTo(cached)
                                    } finally {
                                        temporary.delete()
                                    }
                                }
                                data
                            }
                        } finally {
                            cancellation.cancel()
                        }
                    }
                }
            // Parsing and baking are CPU work. The cancellation lambda lets CharacterGlb and the
            // frame loop stop when the job is cancelled.
            return withContext(Dispatchers.Default) {
                val job = coroutineContext[Job]!!
                val cancellation = { job.ensureActive() }
                val model =
                    CharacterGlb(
                        bytes,
                        cancellation,
                    ) { imageBytes ->
                        val dimensions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(
                            imageBytes,
                            0,
                            imageBytes.size,
                            dimensions,
                        )
                        // The first decode reads only the dimensions, and unreadable image data
                        // makes the texture null.
                        if (dimensions.outWidth <= 0 || dimensions.outHeight <= 0) return@CharacterGlb null
                        // The smallest power-of-two sample that brings the long side to 2048 or
                        // less. A 5000 px side tries 1 (5000), then 2 (2500), then 4 (1250), and
                        // picks 4.
                        val sample =
                            generateSequence(1) { it * 2 }.first {
                                max(dimensions.outWidth, dimensions.outHeight) / it <= 2_048
                            }
                        val options = BitmapFactory.Options().apply { inSampleSize = sample }
                        val decoded =
                            BitmapFactory.decodeByteArray(
                                imageBytes,
                                0,
                                imageBytes.size,
                                options,
                            ) ?: return@CharacterGlb null
                        try {
                            // The image is then scaled down so its long side is at most 1024 and
                            // never scaled up. A 1250 px side scales by 0.8192 to 1024.
                            val scale = 1_024.0 / max(decoded.width, decoded.height)
                            val target = minOf(1.0, scale)
                            val width = (decoded.width * target).roundToInt().coerceAtLeast(1)
                            val height = (decoded.height * target).roundToInt().coerceAtLeast(1)
                            val scaled = Bitmap.createScaledBitmap(decoded, width, height, true)
                            try {
                                val colors = IntArray(width * height)
                                scaled.getPixels(colors, 0, width, 0, 0, width, height)
                                // Premultiplied RGBA bytes
                                val rgba =
                                    ByteArray(colors.size * 4) { index ->
                                        val pixel = colors[index / 4]
                                        // Each colour channel is multiplied by alpha. Red 200 at
                                        // alpha 128 becomes 200 × 128 / 255 = 100 after integer
                                        // division.
                                        val alpha = pixel ushr 24 and 255
                                        when (index % 4) {
                                            0 -> ((pixel shr 16 and 255) * alpha / 255).toByte()
                                            1 -> ((pixel shr 8 and 255) * alpha / 255).toByte()
                                            2 -> ((pixel and 255) * alpha / 255).toByte()
                                            else -> alpha.toByte()
                                        }
                                    }
                                CharacterImage(width, height, rgba)
                            } finally {
                                if (scaled !== decoded) {
                                    scaled.recycle()
                                }
                            }
                        } finally {
                            decoded.recycle()
                        }
                    }
                // Bounds are taken from the pose sampled with no animation at time 0.
                val bounds =
                    model.samplePose(null, 0f).let { pose ->
                        floatArrayOf(
                            pose.minOf { it[0] },
                            pose.minOf { it[1] },
                            pose.minOf { it[2] },
                        ) to floatArrayOf(pose.maxOf { it[0] }, pose.maxOf { it[1] }, pose.maxOf { it[2] })
                    }
                val minimum = bounds.first
                val maximum = bounds.second
                // The model's height becomes the unit of scale and must be positive. widthRatio is
                // the larger horizontal extent over that height, so extents of 0.6 and 0.4 with
                // height 1.8 give 0.333.
                val scale = maximum[1] - minimum[1]
                require(scale > 0f && scale.isFinite())
                val widthRatio = max(maximum[0] - minimum[0], maximum[2] - minimum[2]) / scale
                // Positions are baked relative to the horizontal centre of the model's feet
                val center =
                    floatArrayOf(
                        (minimum[0] + maximum[0]) / 2,
                        minimum[1],
                        (minimum[2] + maximum[2]) / 2,
                    )
                val materialCount = model.materialColors.size
                var start = 0
                val clips =
                    model.animations.map { animation ->
                        val frames = max((animation.duration * 30).roundToInt(), 1)
                        require(frames > 0 && start.toLong() + frames <= Int.MAX_VALUE)
                        CharacterClip(
                            name = animation.name,
                            start = start,
                            frames = frames,
                            duration = animation.duration,
                        ).also { start += frames }
                    }
                val totalFrames = start.toLong()
                // Eight shorts per vertex per baked frame, and four floats per material per frame.
                val vertexCount = model.positions.size * totalFrames * 8
                val colorCount = totalFrames * materialCount * 4
                require(colorCount <= Int.MAX_VALUE)
                // The baked arrays (4 bytes per float, 2 per short) must fit in half of the
                // maximum heap.
                require(
                    vertexCount > 0 &&
                        vertexCount <= Int.MAX_VALUE &&
                        4L * colorCount + 2L * vertexCount < Runtime.getRuntime().maxMemory() / 2,
                ) { "Baked model exceeds available memory budget" }
                val vertices = ShortArray(vertexCount.toInt())
                val materialColors = FloatArray(colorCount.toInt())
                var offset = 0
                var materialOffset = 0
                model.animations.zip(clips).forEach { (animation, clip) ->
                    repeat(clip.frames) { frame ->
                        cancellation()
                        // Frames sample evenly from 0 up to just before the clip's end, so a
                        // looping clip does not repeat its first frame.
                        val time = frame * clip.duration / clip.frames
                        val pose = model.samplePose(animation, time)
                        // Base material colours are copied per frame and then overridden by the
                        // animated tracks. track.node indexes the material list.
                        val colors = model.materialColors.map { it.copyOf() }.toMutableList()
                        animation.materials.forEach { track ->
                            colors[track.node] = track.sample(time)
                        }
                        colors.forEach { color ->
                            color.copyInto(materialColors, materialOffset)
                            materialOffset += 4
                        }
                        // Each vertex: normalized position, w = 1, normal, padding
                        pose.forEach { position ->
                            for (axis in 0 until 3) {
                                // Positions are moved relative to the feet centre and divided by
                                // height, so each model is one unit tall with its feet at y 0. The
                                // normal, in slots 3 to 5, is stored unscaled.
                                vertices[offset++] = CharacterMath.floatToHalf((position[axis] - center[axis]) / scale)
                            }
                            vertices[offset++] = CharacterMath.floatToHalf(1f)
                            for (axis in 3 until 6) {
                                vertices[offset++] = CharacterMath.floatToHalf(position[axis])
                            }
                            vertices[offset++] = 0
                        }
                    }
                }
                // vertexCount is the number of vertices in one pose, not the length of the baked
                // array.
                CharacterAsset(
                    vertexCount = model.positions.size,
                    indices = model.indices.toIntArray(),
                    colors = model.colors.toFloatArray(),
                    uvs = model.texCoords.toFloatArray(),
                    submeshes = model.submeshes,
                    images = model.images,
                    poses = vertices,
                    clips = clips,
                    materialCount = model.materialColors.size,
                    materialColors = materialColors,
                    hasMaterialAnimation = model.animations.any { it.materials.isNotEmpty() },
                    widthRatio = widthRatio,
                )
            }
        }

        /**
         * Lowercase hex SHA-256 of the string's bytes, 64 characters, used for the cache folder
         * and file names.
         */
        fun String.sha256Hex(): String =
            MessageDigest
                .getInstance("SHA-256")
                .digest(toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
