/*
 * Carries content codes to mark as seen, plus an optional source that defaults to null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentSeenAddRequest(
    val contentCodes: List<String>,
    val source: String? = null
) : Serializable {
    companion object {
        /**
         * A ready-made value for the source field.
         */
        const val SourcePlanetSpotlight = "planet_spotlight"
    }
}
