package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.mutableStateOf
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.data.model.websocket.GameShopDetailResponse
import java.util.UUID
import kotlinx.coroutines.Job

/**
 * Fields backed by Compose state trigger recomposition. generation, requestId and
 * loadedPurchaseRevision are plain fields.
 */
class ExperienceMapDetail {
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

    fun requestDetail(id: String): String {
        reset()
        gameIdState.value = id
        loadingState.value = true
        // Only a response that carries this id is accepted.
        return UUID.randomUUID().toString().also { requestId = it }
    }

    fun reset() {
        // Grows on every reset, including each requestDetail, so an older stored value never
        // matches.
        generation += 1
        timeout?.cancel()
        timeout = null
        requestId = null
        gameIdState.value = null
        gameState.value = null
        loadingState.value = false
        failedState.value = false
    }

    fun markFailed() {
        // With no game requested, there is nothing to mark.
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
        // An ok response with no game, or with another game's id, still counts as a failure.
        if (!response.ok || response.game?.gameId != gameId) {
            markFailed()
            return
        }
        timeout?.cancel()
        requestId = null
        loadingState.value = false
        failedState.value = false
        gameState.value = response.game
        // Changed only here. reset keeps the last value.
        loadedPurchaseRevision = purchaseRevision
    }
}
