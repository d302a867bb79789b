/*
 * Pairs an action id with its inputs to form one planet action request.
 */
package com.dalbenex.eltatec.data.model.websocket

data class PlanetActionRequest (
    val actionId: String,
    val inputs: PlanetActionInputs,
)
