/*
 * Carries a requestId with the game, platform, store provider and environment strings, all
 * required and non-null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GameShopDetailRequest(
    val requestId: String,
    val gameId: String,
    val platform: String,
    val storeProvider: String,
    val environment: String
) : Serializable
