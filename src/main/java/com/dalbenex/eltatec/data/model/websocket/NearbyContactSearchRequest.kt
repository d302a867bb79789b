/*
 * Carries a command plus optional coordinates, which stay null when none are supplied.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class NearbyContactSearchRequest(
    val command: String,
    val latitude: Double? = null,
    val longitude: Double? = null
) : Serializable
