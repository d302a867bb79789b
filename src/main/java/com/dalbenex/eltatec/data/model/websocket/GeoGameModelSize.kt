package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.annotations.JsonAdapter
import java.io.Serializable

@JsonAdapter(GeoGameModelSizeAdapter::class)
data class GeoGameModelSize(
    val widthMeters: Double? = null,
    val heightMeters: Double? = null
) : Serializable {

    /// Derives per-axis scale factors (width, height) from the declared meter
    /// dimensions versus the model's native extent. An axis without a usable
    /// scale reuses the other axis' value. Returns null when neither axis
    /// yields a scale.
    fun scale(model: PlanetModelDimensions): Pair<Double, Double>? {
        // A non-positive model extent leaves that axis unscaled, avoiding division by zero.
        val widthScale = widthMeters?.let { target ->
            if (model.width > 0) target / model.width else null
        }
        val heightScale = heightMeters?.let { target ->
            if (model.height > 0) target / model.height else null
        }
        // For example, widthMeters 4 on model width 2 with no height gives (2.0, 2.0), keeping
        // proportions.
        val fallback = widthScale ?: heightScale ?: return null
        return Pair(widthScale ?: fallback, heightScale ?: fallback)
    }
}
