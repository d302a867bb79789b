/*
 * Holds the optional render settings for one game object, with each scalar field nullable and the
 * two maps defaulting to empty so callers never null-check them.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.annotations.JsonAdapter
import java.io.Serializable

/**
 * Gson builds this type through the adapter below, so its filtering rules apply wherever it is
 * parsed.
 */
@JsonAdapter(GeoGameRenderStateAdapter::class)
data class GeoGameRenderState(
    val action: String? = null,
    val speed: Double? = null,
    val tint: String? = null,
    val tintOpacity: String? = null,
    val locationValid: Boolean? = null,
    val connected: Boolean? = null,
    val returning: Boolean? = null,
    val weakened: Boolean? = null,
    val vulnerable: Boolean? = null,
    val modelSize: GeoGameModelSize? = null,
    val clip: String? = null,
    val clipLoop: Boolean? = null,
    val clipTransitions: Map<String, String> = emptyMap(),
    val safe: Boolean? = null,
    val rings: List<GeoGameRing>? = null,
    val riveInputs: Map<String, Boolean> = emptyMap(),
) : Serializable
