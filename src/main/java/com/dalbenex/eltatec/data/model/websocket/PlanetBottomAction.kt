/*
 * Describes a bottom action and derives from its fields whether it is supported, needs location,
 * and what opens after success.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonObject

data class PlanetBottomAction (
    val type: String = "",
    val actionId: String = "",
    val payload: JsonObject = JsonObject(),
    val inputs: List<String>? = null,
    val afterSuccess: String = "",
) {
    /**
     * Null inputs count as none; either "location" or "ts" requires location, so ["ts"] gives
     * true.
     */
    val needsLocation: Boolean
        get() = (inputs ?: emptyList()).any { it == "location" || it == "ts" }

    val opensDetailAfterSuccess: Boolean
        get() = afterSuccess == "open_session_detail"

    val opensDynamicLayoutAfterSuccess: Boolean
        get() = afterSuccess == "open_dynamic_layout"

    fun isSupported(): Boolean {
        if (type == "open_session_detail") return true
        if (type != "planet_action" || actionId.isBlank()) return false
        // Null inputs pass; ["location", "foo"] fails because "foo" is not in SupportedInputs.
        return (inputs ?: emptyList()).all { it in SupportedInputs }
    }

    companion object {
        val SupportedInputs: Set<String> = setOf("location", "ts", "seq")
    }
}
