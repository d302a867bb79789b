/*
 * Serializable request carrying a device id, app state, client time string and UI state entries,
 * plus an optional frontend client state that defaults to null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class UiStateUpdateRequest(
    val deviceId: String,
    val appState: String,
    val clientTime: String,
    val states: List<UiStateEntry>,
    val clientState: FrontendClientState? = null
) : Serializable
