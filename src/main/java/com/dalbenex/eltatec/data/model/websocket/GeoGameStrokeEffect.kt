/*
 * Optional stroke animation settings, each null when absent, which Gson reads and writes through
 * GeoGameStrokeEffectAdapter.
 */
package com.dalbenex.eltatec.data.model.websocket

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.annotations.JsonAdapter
import java.io.Serializable

@JsonAdapter(GeoGameStrokeEffectAdapter::class)
@StabilityInferred(parameters = 1)
data class GeoGameStrokeEffect(
    val type: String? = null,
    val periodMs: Double? = null,
    val direction: String? = null,
    val minOpacity: Double? = null
) : Serializable
