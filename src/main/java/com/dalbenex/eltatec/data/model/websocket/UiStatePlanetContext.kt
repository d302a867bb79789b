/*
 * Serializable data holding an optional list of map camera states and an optional map sequence
 * number, both null by default.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class UiStatePlanetContext(
    val maps: List<UiStateMapCamera>? = null,
    val mapSeq: Long? = null
) : Serializable
