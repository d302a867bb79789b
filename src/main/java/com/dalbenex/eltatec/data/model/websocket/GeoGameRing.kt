/*
 * Describes a keyed ring by its radius in meters, with optional fill and stroke styling that stays
 * null when not given.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GeoGameRing(
    val key: String = "",
    val radiusMeters: Double = 0.0,
    val filled: Boolean? = null,
    val fillColor: String? = null,
    val fillOpacity: String? = null,
    val strokeStyle: String? = null,
    val strokeColor: String? = null,
    val strokeOpacity: String? = null,
    val lineWidth: Double? = null,
    val strokeEffect: GeoGameStrokeEffect? = null
) : Serializable
