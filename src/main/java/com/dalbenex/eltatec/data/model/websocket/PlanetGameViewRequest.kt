/*
 * Holds one visibility flag and, unlike its siblings, is not Serializable.
 */
package com.dalbenex.eltatec.data.model.websocket

data class PlanetGameViewRequest(
    val visible: Boolean,
)
