/*
 * Serializable purchase record; text fields default to empty and remainingDays to zero.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GameOrderTicket(
    val purchaseId: String = "",
    val gameId: String = "",
    val purchaseStatus: String = "",
    val expireTime: String = "",
    val remainingDays: Int = 0
) : Serializable
