/*
 * Carries one location sample with accuracy, sample time and sequence number; no field has a
 * default.
 */
package com.dalbenex.eltatec.data.model.websocket

data class PlanetLocationRequest(
    val lat: Double,
    val lng: Double,
    val horizontalAccuracyMeters: Double,
    val sampledAt: Long,
    val seq: Long,
)
