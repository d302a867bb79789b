/*
 * Holds the optional location, ts and seq inputs of a planet action; each defaults to null.
 */
package com.dalbenex.eltatec.data.model.websocket

data class PlanetActionInputs (
    val location: GeoGamePoint? = null,
    val ts: Long? = null,
    val seq: Long? = null,
)
