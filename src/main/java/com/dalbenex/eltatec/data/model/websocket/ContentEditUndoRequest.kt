/*
 * Serializable request carrying a nullable resolution ratio and a DPI value.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentEditUndoRequest(
    val resolutionRatio: String?,
    val dpi: Float
) : Serializable
