/*
 * Holds a nullable catalog game detail together with one boolean flag.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail

data class CatalogDetailSnapshot(
    val game: GameCatalogDetail?,
    val usePurchaseSnapshot: Boolean,
)
