/*
 * Pairs a required width and height as Doubles, Serializable through java.io.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class PlanetModelDimensions(
    val width: Double,
    val height: Double,
) : Serializable
