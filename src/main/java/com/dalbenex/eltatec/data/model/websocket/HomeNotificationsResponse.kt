/*
 * Holds a reply carrying home notifications, a success flag, a message and optional request,
 * stream and revision values.
 */
package com.dalbenex.eltatec.data.model.websocket

/**
 * Every field has a default, so an absent field reads as false, an empty string or null; items
 * stays null rather than becoming an empty list.
 */
data class HomeNotificationsResponse(
    val success: Boolean = false,
    val message: String = "",
    val requestId: String? = null,
    val streamId: String? = null,
    val revision: Long? = null,
    val items: List<HomeNotification>? = null,
)
