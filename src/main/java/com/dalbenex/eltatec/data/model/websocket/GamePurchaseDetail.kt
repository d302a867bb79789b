/*
 * Holds the data for one game purchase as immutable values. Every property has a default, so an
 * instance can be built from partial input. Implementing Serializable lets it go through Java
 * serialization.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonElement
import java.io.Serializable

data class GamePurchaseDetail(
    val shared: Boolean = false,
    val ticketOwnerUserCode: String = "",
    val purchaseId: String = "",
    val gameId: String = "",
    val platform: String = "",
    val storeProvider: String = "",
    val environment: String = "",
    val storeProductId: String = "",
    val name: String = "",
    val cover: String = "",
    val iconUrl: String = "",
    val summary: String = "",
    val dynamicLayout: JsonElement? = null,
    val price: Double = 0.0,
    val gameStatus: String = "",
    val purchaseStatus: String = "",
    val purchaseTime: String = "",
    val effectiveTime: String = "",
    val expireTime: String = "",
    val remainingDays: Int = 0,
    val hasRecoverableSession: Boolean = false,
    val recoverableSessionId: String = ""
) : Serializable
