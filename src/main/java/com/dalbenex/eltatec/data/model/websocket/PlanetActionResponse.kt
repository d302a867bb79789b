/*
 * Result of a planet action: success flag, failure text and code, and optional layout JSON.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonElement

data class PlanetActionResponse (
    val ok: Boolean = false,
    val reason: String = "",
    val reasonCode: String = "",
    val dynamicLayout: JsonElement? = null,
) {
    /**
     * Uses reasonCode when it has non-blank text, else reason, so a whitespace-only code yields
     * reason.
     */
    val failureCode: String
        get() = reasonCode.takeIf { it.isNotBlank() } ?: reason
}
