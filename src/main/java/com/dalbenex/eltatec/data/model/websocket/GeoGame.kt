package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.Gson
import com.google.gson.JsonObject

internal fun decodeGeoGameState(payload: JsonObject): GeoGameState {
    val decoded = Gson().fromJson(payload, GeoGameState::class.java)
    // Gson skips the transient flag, so it is set from whether the key is present at all.
    return decoded.copy(perspectiveSpecified = payload.has("perspective"))
}

/**
 * Anything but exactly "3d", including null or "3D", maps to "2d".
 */
internal fun normalizedGamePerspective(value: String?): String {
    return if (value == "3d") "3d" else "2d"
}
