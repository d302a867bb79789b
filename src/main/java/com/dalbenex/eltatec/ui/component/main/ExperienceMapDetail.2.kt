package com.dalbenex.eltatec.ui.component.main

import androidx.lifecycle.viewModelScope

import com.dalbenex.eltatec.data.model.websocket.GameShopDetailRequest

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A blank shop id returns before any state is reset or any request is sent.
 */
internal fun PlanetViewModel.openPlanetGameDetail(
    mobileShopId: String
) {
    if (mobileShopId.isBlank()) return

    val requestId = experienceMapDetail.requestDetail(mobileShopId)
    // The id is resolved before the reset; the timeout check below compares against this value.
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
    // On a failed send, the pending detail is cleared at once and no timeout is started.
    if (!sent) {
        experienceMapDetail.reset()
        return
    }

    // Drop the pending request if it is still the current one after the timeout.
    experienceMapDetail.timeout = (
        viewModelScope.launch {
            delay(32_000)
            // A later open replaces requestId, so this only clears the request this call started.
            if (experienceMapDetail.requestId == requestId) {
                experienceMapDetail.reset()
            }
        }
    )
}
