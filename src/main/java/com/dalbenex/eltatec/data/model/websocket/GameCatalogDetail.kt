/*
 * Holds one game's catalog entry and purchase state as an immutable value, keeping the layout as
 * raw JSON.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonElement
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor; a deserializer
 * using it leaves absent fields as empty strings, false, zero or null.
 */
data class GameCatalogDetail(
    val shared: Boolean = false,
    val ticketOwnerUserCode: String = "",
    val gameId: String = "",
    val name: String = "",
    val cover: String = "",
    val iconUrl: String = "",
    val summary: String = "",
    val dynamicLayout: JsonElement? = null,
    val price: Double? = null,
    val gameStatus: String = "",
    val platform: String = "",
    val storeProvider: String = "",
    val environment: String = "",
    val storeProductId: String = "",
    val purchased: Boolean = false,
    val purchaseStatus: String = "",
    val purchaseExpireTime: String = "",
    val purchaseRemainingDays: Int = 0,
    val playNotice: GamePlayNotice? = null
) : Serializable
