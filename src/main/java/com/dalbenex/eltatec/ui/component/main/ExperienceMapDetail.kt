/*
 * Tracks the detail request for a single game shop entry. The game id, game, loading and failed
 * values sit in Compose state, while the generation, request id and timeout job are plain fields.
 * openPlanetGameDetail calls requestDetail to get a random request id, sends a
 * GameShopDetailRequest through the experience service, and starts a 32-second timeout. onResponse
 * accepts only a response that matches both the current request id and the game id; it either
 * stores the game with its purchase revision or marks the request failed.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.mutableStateOf
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.data.model.websocket.GameShopDetailResponse
import java.util.UUID
import kotlinx.coroutines.Job
import androidx.lifecycle.viewModelScope
import com.dalbenex.eltatec.data.model.websocket.GameShopDetailRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fields backed by Compose state trigger recomposition. generation, requestId and
 * loadedPurchaseRevision are plain fields.
 */
class ExperienceMapDetail {
    /**
     * Incremented on every reset, and therefore on every requestDetail.
     */
    var generation = 0L
        private set
    internal var timeout: Job? = null
    var requestId: String? = null
        private set

    private val gameIdState = mutableStateOf<String?>(null)
    private val gameState = mutableStateOf<GameCatalogDetail?>(null)
    private val loadingState = mutableStateOf(false)
    private val failedState = mutableStateOf(false)

    val gameId: String? get() = gameIdState.value
    val game: GameCatalogDetail? get() = gameState.value
    val loading: Boolean get() = loadingState.value
    val failed: Boolean get() = failedState.value
    /** The purchase revision the shown game was loaded at. */
    var loadedPurchaseRevision = 0L
        private set

    /**
     * Resets first, so any earlier timeout is cancelled and an earlier request id can no longer
     * match; the new id is both stored and returned.
     */
    fun requestDetail(id: String): String {
        reset()
        gameIdState.value = id
        loadingState.value = true
        return UUID.randomUUID().toString().also { requestId = it }
    }

    fun reset() {
        generation += 1
        timeout?.cancel()
        timeout = null
        requestId = null
        gameIdState.value = null
        gameState.value = null
        loadingState.value = false
        failedState.value = false
    }

    /**
     * Does nothing after a reset, when no game id is set. The game id is kept so the failure stays
     * tied to that game, and clearing requestId makes later responses ignored.
     */
    fun markFailed() {
        if (gameId == null) return
        timeout?.cancel()
        requestId = null
        loadingState.value = false
        failedState.value = true
    }

    fun onResponse(response: GameShopDetailResponse, purchaseRevision: Long) {
        // Responses for another request or game are ignored
        if (
            requestId == null ||
            requestId != response.requestId ||
            gameId != response.gameId
        ) {
            return
        }
        // Failure covers ok being false, a missing game, or a game whose id differs from the
        // requested one.
        if (!response.ok || response.game?.gameId != gameId) {
            markFailed()
            return
        }
        timeout?.cancel()
        requestId = null
        loadingState.value = false
        failedState.value = false
        gameState.value = response.game
        // Records the purchase revision the caller passed with this response.
        loadedPurchaseRevision = purchaseRevision
    }
}

internal fun PlanetViewModel.openPlanetGameDetail(
    mobileShopId: String
) {
    // A blank id sends nothing and leaves the current detail untouched.
    if (mobileShopId.isBlank()) return

    val requestId = experienceMapDetail.requestDetail(mobileShopId)
    resetExperience()

    val sent = experienceService.saveGameShopDetail(
        GameShopDetailRequest(
            requestId = requestId,
            gameId = mobileShopId,
            platform = "android",
            storeProvider = "wechat",
            environment = experienceEnvironment
        )
    )
    // An unsent request is reset rather than marked failed, so no loading or failure is shown for
    // it.
    if (!sent) {
        experienceMapDetail.reset()
        return
    }

    // Drop the pending request if it is still the current one after the timeout.
    experienceMapDetail.timeout = (
        viewModelScope.launch {
            delay(32_000)
            // onResponse and markFailed clear requestId, so a timeout that fires after an answer
            // does nothing. Otherwise the detail is reset, which clears it instead of showing it
            // as failed.
            if (experienceMapDetail.requestId == requestId) {
                experienceMapDetail.reset()
            }
        }
    )
}
