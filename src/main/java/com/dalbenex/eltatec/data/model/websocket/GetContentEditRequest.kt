/*
 * Serializable request payload with a single optional resolution ratio string that defaults to
 * null.
 */
package com.dalbenex.eltatec.data.model.websocket

import androidx.compose.runtime.internal.StabilityInferred
import java.io.Serializable

@StabilityInferred(parameters = 1)
data class GetContentEditRequest(
    val resolutionRatio: String? = null
) : Serializable
