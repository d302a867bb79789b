/*
 * Request payload for home notifications, defaulting to action "get" with a fresh random
 * requestId.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.util.UUID

/**
 * Each construction without a requestId draws a new UUID, but copy() keeps the existing one.
 */
data class HomeNotificationsRequest(
    val action: String = "get",
    val id: String? = null,
    val requestId: String = UUID.randomUUID().toString(),
)
