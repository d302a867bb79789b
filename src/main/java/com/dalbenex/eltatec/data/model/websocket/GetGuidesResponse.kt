/*
 * Serializable response holding a list of FcGuideResponse entries, with an empty list as its
 * constructor default.
 */
package com.dalbenex.eltatec.data.model.websocket

import androidx.compose.runtime.internal.StabilityInferred
import java.io.Serializable

@StabilityInferred(parameters = 0)
data class GetGuidesResponse(
    val guides: List<FcGuideResponse> = emptyList()
) : Serializable
