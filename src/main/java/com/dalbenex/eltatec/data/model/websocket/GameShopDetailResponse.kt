/*
 * Pairs an ok flag and reason with requestId and gameId strings, while game stays null unless
 * supplied.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GameShopDetailResponse(
    val ok: Boolean = false,
    val reason: String = "",
    val requestId: String = "",
    val gameId: String = "",
    val game: GameCatalogDetail? = null
) : Serializable
