/*
 * Carries only the required gameId; unlike the response models here, it has no default.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GameSessionStartRequest(
    val gameId: String
) : Serializable
