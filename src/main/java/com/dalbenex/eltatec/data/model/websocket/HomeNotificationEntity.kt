package com.dalbenex.eltatec.data.model.websocket

/**
 * Snapshot of the entity referenced by a home notification band.
 *
 * @param type Entity type.
 * @param code Entity code.
 * @param name Display label.
 * @param avatarImageUrl Avatar or thumbnail image path.
 */
data class HomeNotificationEntity(
    val type: String = "",
    val code: String = "",
    val name: String = "",
    val avatarImageUrl: String = "",
)
