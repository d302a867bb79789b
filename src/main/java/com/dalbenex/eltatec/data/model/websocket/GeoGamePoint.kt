/*
 * Serializable lat/lng point; horizontal accuracy in meters is optional and defaults to null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GeoGamePoint(
    val lat: Double,
    val lng: Double,
    val horizontalAccuracyMeters: Double? = null
) : Serializable
