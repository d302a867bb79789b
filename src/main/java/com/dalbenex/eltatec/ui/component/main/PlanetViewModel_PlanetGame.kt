/*
 * Extension functions on PlanetViewModel that keep the planet game screen in step with server
 * messages. applyGameState filters game_state messages by sequence number and drops deltas after a
 * gap until a full snapshot arrives. It then drives the location sampler from the server's
 * location demand and stores the snapshot, perspective and a map framing for ready objects.
 * applyPlanetGameHint stores the hint banner fields. Both end in updateExperienceMode, which
 * enters or leaves experience mode depending on whether any hint, runtime state, geo result or
 * visible bottom content remains.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.GeoGameState
import com.dalbenex.eltatec.data.model.websocket.PlanetGameHint
import com.dalbenex.eltatec.data.model.websocket.PlanetGameViewRequest
import com.dalbenex.eltatec.data.model.websocket.normalizedGamePerspective
import com.eltatec.ui.component.main.screen.ActivityAreaFrame
import com.dalbenex.eltatec.utils.LogUtil
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Clearing lastFramedReadyIds makes the next "ready" state frame the map again; experience mode is
 * not recomputed here.
 */
internal fun PlanetViewModel.resetPlanetGame() {
    experienceRuntimeState = null
    lastFramedReadyIds = null
    experienceGeoResult = null
    experienceGamePerspective = ""
    planetGameHintTitle = null
    planetGameHintSubTitle = null
    planetGameHintIcon = null
    planetGameHintBannerColor = null
    planetBottom.reset()
}

internal fun PlanetViewModel.applyPlanetGameHint(payload: PlanetGameHint) {
    val cleanTitle = payload.title.trim()
    val cleanSubTitle = payload.subTitle.trim()
    val closed = payload.closed
    // A closed hint hides everything; otherwise the banner shows if the title or subtitle has text
    // once trimmed. Example: title "  " and subtitle "Go" store a null title and the untrimmed
    // subtitle.
    val show = !closed && (cleanTitle.isNotEmpty() || cleanSubTitle.isNotEmpty())

    planetGameHintTitle = if (show && cleanTitle.isNotEmpty()) payload.title else null
    planetGameHintSubTitle = if (show && cleanSubTitle.isNotEmpty()) payload.subTitle else null
    planetGameHintIcon = if (show) payload.getHintIcon() else null
    planetGameHintBannerColor = if (show) {
        // A blank or missing banner colour becomes null.
        payload.bannerColor?.trim()?.takeIf { it.isNotEmpty() }
    } else {
        null
    }
    updateExperienceMode()
}

internal fun PlanetViewModel.applyGameState(response: GeoGameState) {
    // Loops until the coroutine is cancelled or the sampler stops sampling; it reads a location
    // only while tracking allows it, but waits one interval either way.
    suspend fun planetLocationSamplerSchedule(intervalMs: Long, owner: PlanetLocationSampler) {
        while (currentCoroutineContext().isActive && owner.isSampling()) {
            if (gameLocationTracking?.canSample == true) owner.readCurrentLocation()
            delay(intervalMs)
        }
    }

    // Sequence checks run only once a previous seq exists and the message carries a positive seq.
    // Example: with 7 stored, seq 7 is dropped as stale; seq 9 that is not full marks a resync
    // from 7 and, if it is a delta, is dropped.
    val previousSeq = lastPlanetMapSeq
    if (previousSeq != null && response.seq > 0L) {
        when {
            response.seq <= previousSeq -> {
                LogUtil.d("PlanetMessage", "ignore stale game_state seq=${response.seq} current=$previousSeq")
                return
            }
            // A gap in the sequence means updates were missed; wait for a full snapshot.
            response.seq != previousSeq + 1L && !response.isFull -> {
                if (pendingPlanetMapResyncSeq == null) {
                    LogUtil.d("PlanetMessage", "planet map needs resync, seq=${response.seq} current=$previousSeq")
                    // Only the first gap is recorded, so the earliest known seq is kept.
                    pendingPlanetMapResyncSeq = previousSeq
                }
                if (response.isDelta) return
            }
        }
    }

    if (response.isDelta) {
        // While a resync is pending, every delta is dropped.
        if (pendingPlanetMapResyncSeq != null) return
        // A delta needs a base state holding the objects it moves; otherwise a resync is requested
        // from the last seq, or from this message's seq if none is stored.
        if (experienceRuntimeState == null || response.movedIdsMissing(experienceRuntimeState)) {
            val fromSeq = previousSeq ?: response.seq
            if (pendingPlanetMapResyncSeq == null) {
                LogUtil.d("PlanetMessage", "planet map needs full resync for delta seq=${response.seq} fromSeq=$fromSeq")
                pendingPlanetMapResyncSeq = fromSeq
            }
            return
        }
    } else if (!response.isDemand) {
        // A non-demand message that is not a delta clears any pending resync.
        pendingPlanetMapResyncSeq = null
    }
    // Every message reaching this point advances the stored seq, demand-only ones included.
    if (response.seq > 0L) {
        lastPlanetMapSeq = response.seq
    }

    // Start, restart or stop location sampling as the server demands.
    response.locationDemand?.let { demand ->
        val sampler = planetLocation
        val wasActive = sampler.isSampling()
        val previousDemand = sampler.demand
        val sameInterval = previousDemand?.intervalMs == demand.intervalMs
        sampler.demand = demand
        if (demand.active) {
            if (!wasActive) {
                sampler.start()
                sampler.onSamplingChanged.invoke(true)
            }
            // A restart happens when sampling was off, the interval changed, or no job exists.
            // Example: 2000 ms before and after, with a running job, keeps the job; a missing or
            // non-positive interval falls back to 1000 ms.
            val shouldRestart = !wasActive || !sameInterval || sampler.job == null
            if (shouldRestart) {
                sampler.job?.cancel()
                val interval = sampler.demand?.intervalMs?.takeIf { it > 0L } ?: 1000L
                sampler.job = sampler.scope.launch {
                    planetLocationSamplerSchedule(interval, sampler)
                }
            }
        } else {
            // Stopping only acts if sampling was on; it cancels the job and reports false.
            if (wasActive) {
                sampler.job?.cancel()
                sampler.job = null
                sampler.onSamplingChanged.invoke(false)
            }
        }
    }

    // Demand-only messages change nothing beyond the sampler and do not recompute experience mode.
    if (response.isDemand) return

    val nextState = response.normalizedSnapshot(experienceRuntimeState)
    // "ended" clears the perspective, an explicit perspective replaces it, "failed" and deltas
    // keep the old one, and anything else clears it.
    experienceGamePerspective = when {
        nextState.state == "ended" -> ""
        response.perspective != null -> normalizedGamePerspective(response.perspective)
        nextState.state == "failed" || response.isDelta -> experienceGamePerspective
        else -> ""
    }
    val shouldShowRuntime = nextState.state == "running" || nextState.state == "ready"
    if (nextState.state == "ended") {
        experienceRuntimeState = null
    } else if (shouldShowRuntime || !nextState.objects.isNullOrEmpty()) {
        experienceGeoResult = null
        experienceRuntimeState = nextState
    } else {
        experienceRuntimeState = null
    }
    if (nextState.state == "ready") {
        val readyObjects = nextState.objects
            .orEmpty()
            .filter { it.assets?.type != "avatar" }
        val readyIds = readyObjects
            .map { it.id }
            .sorted()
        if (readyIds.isNotEmpty() && readyIds != lastFramedReadyIds) {
            lastFramedReadyIds = readyIds
            val center = lastGeoLocation()
            // A fresh nanoTime id gives each framing a distinct value; the player position may be
            // null when no location is known.
            planetAreaFrame = ActivityAreaFrame(
                id = System.nanoTime(),
                ranges = readyObjects.mapNotNull { it.shape },
                playerLat = center?.latitude,
                playerLng = center?.longitude,
            )
        }
    }
    // Full and other non-delta messages log a per-kind object count such as "keyx2", or "no
    // objects", only when it differs from the last one logged.
    if (!response.isDelta) {
        val summary = response.objects.orEmpty()
            .groupingBy { object_ ->
                val assets = object_.assets
                val kind = when {
                    assets?.type == "" -> ""
                    assets?.type == "avatar" -> ""
                    assets?.type == "" -> ""
                    assets?.model3d?.isNotBlank() == true -> ""
                    assets?.emoji?.isNotBlank() == true -> ""
                    else -> "shape"
                }
                object_.type + "" + kind
            }
            .eachCount()
            .toSortedMap()
            .entries
            .joinToString { "${it.key}x${it.value}" }
            .ifBlank { "no objects" }
        if (summary != lastPlanetMapFrameSummary) {
            lastPlanetMapFrameSummary = summary
            LogUtil.d("PlanetMessage", "game_state seq=${response.seq} state=${response.state} objects=$summary")
        }
    }
    updateExperienceMode()
}

internal fun PlanetViewModel.requestExperienceOverview() {
    // Sends the view request and enters experience mode unconditionally; bumping the counter
    // yields a new value even when the mode was already on.
    EltaTecApplication.webSocketClient.sendPlanetGameView(PlanetGameViewRequest(visible = true))
    openedLiveEventCode = null
    experienceMode = true
    experienceOverviewRequest += 1
}

internal fun PlanetViewModel.updateExperienceMode() {
    // Bottom content counts only when its mode is not "hidden" and it has text.
    val hasExperience = planetGameHintTitle != null ||
        planetGameHintSubTitle != null ||
        experienceRuntimeState != null ||
        experienceGeoResult != null ||
        planetBottom.content?.let { it.mode != "hidden" && it.text.isNotEmpty() } == true
    if (!hasExperience && isInExperienceMode()) {
        experienceMode = false
        return
    }
    // Entering also requires the game location map to be visible and closes any open live event;
    // leaving has no such condition.
    if (hasExperience && !isInExperienceMode() && gameLocationMapVisible) {
        openedLiveEventCode = null
        experienceMode = true
    }
}
