/*
 * Bundles four required strings, with no defaults, for a game order request.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GameOrderCreateRequest(
    val gameId: String,
    val storeProductId: String,
    val storeProvider: String,
    val environment: String
) : Serializable
