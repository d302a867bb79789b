/*
 * Carries an ok flag, a reason and a GameCatalogDetail list that is null by default.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GameShopListResponse(
    val ok: Boolean = false,
    val reason: String = "",
    val items: List<GameCatalogDetail>? = null
) : Serializable
