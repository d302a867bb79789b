/*
 * Extends PlanetViewModel with the bottom-panel action flow over the websocket. canRunPlanetAction
 * gates a button action, handlePendingActionResponse settles the pending action when its response
 * arrives, and applyPlanetBottomContent takes pushed panel content. The pending action on
 * planetBottom is the shared state: while it is set, no new action may run, and only a response
 * carrying its id clears it. A successful response may hand a parsed layout or a detail target to
 * the view model, and content changes re-evaluate experience mode.
 */
@file:JvmName("PlanetViewModel_PlanetBottomKt")

package com.dalbenex.eltatec.ui.component.main

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.PlanetActionResponse
import com.dalbenex.eltatec.data.model.websocket.PlanetBottomContent
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

/**
 * True only when the panel shows a supported button action, the websocket is connected and no
 * action is pending. An action that needs a location also requires the current location to yield
 * coordinates at this moment.
 */
fun PlanetViewModel.canRunPlanetAction(): Boolean {
    val content = planetBottom.content ?: return false
    if (content.mode != "button") return false
    val action = content.action?.takeIf { it.isSupported() } ?: return false
    if (!EltaTecApplication.webSocketClient.connectStatus || planetBottom.pendingAction != null) {
        return false
    }
    if (!action.needsLocation) return true
    val now = System.currentTimeMillis()
    val location = currentLocation() ?: return false
    return PlanetLocationSampler.coordinatesAt(location, now) != null
}

fun PlanetViewModel.handlePendingActionResponse(response: PlanetActionResponse, responseActionId: String?) {
    val pending = planetBottom.pendingAction ?: return
    // A response without an id, or with another id, leaves the pending action in place, so a stale
    // reply cannot release a newer action.
    if (responseActionId == null || pending.id != responseActionId) return
    // The pending action is cleared before the outcome is handled, so even a failed response lets
    // canRunPlanetAction pass again.
    planetBottom.pendingAction = null
    if (!response.ok) {
        // An expired action fails silently; any other failure plays the error cue.
        if (response.failureCode != "action_expired") {
            SemanticInterfaceSounds.play(EltaTecApplication.context, InterfaceSoundCue.Error)
        }
        return
    }
    when {
        // opensLayout is checked first, so a pending action with both flags only opens the layout.
        pending.opensLayout -> {
            // A missing or non-object layout, or one Gson cannot parse, is dropped without any
            // sound.
            val layout = response.dynamicLayout?.takeIf(JsonElement::isJsonObject) ?: return
            runCatching { Gson().fromJson(layout, DynamicLayout::class.java) }
                .getOrNull()
                ?.let(::setPendingPlanetBottomLayout)
        }

        pending.opensDetail -> setPendingPlanetBottomDetail(PlanetGameDetailTarget())
    }
}

fun PlanetViewModel.applyPlanetBottomContent(content: PlanetBottomContent) {
    // In the background, a hidden update does not take down visible panel text. It only sets
    // frameExpected and skips the experience-mode update.
    if (!EltaTecApplication.webSocketClient.appForegroundState && content.mode == "hidden") {
        val visible = planetBottom.content
        if (visible != null && visible.mode != "hidden" && visible.text.isNotEmpty()) {
            planetBottom.frameExpected = true
            return
        }
    }
    PlanetBottomState.applyIncoming(planetBottom, content)
    updateExperienceMode()
}

/** The bottom content went (expired or hidden): the planet leaves experience mode if nothing holds it. */
fun PlanetViewModel.refreshPlanetBottom() = updateExperienceMode()
