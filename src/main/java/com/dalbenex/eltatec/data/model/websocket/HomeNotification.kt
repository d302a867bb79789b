package com.dalbenex.eltatec.data.model.websocket

/**
 * One home notification band.
 *
 * @param id Band identifier.
 * @param kind Activity kind.
 * @param section Presentation section value.
 * @param entity Summary of the entity the band refers to.
 * @param target Navigation target fields.
 * @param count Number of items represented by the band, if any.
 * @param state Band state.
 * @param updatedAt Update timestamp.
 * @param expiresAt Expiry timestamp, if any.
 * @param actions Actions allowed for the band.
 * @param activity Newest activity item, when included.
 */
data class HomeNotification(
    val id: String = "",
    val kind: String = "",
    val section: String = "",
    val entity: HomeNotificationEntity = HomeNotificationEntity(),
    val target: HomeNotificationTarget = HomeNotificationTarget(),
    val count: Long? = null,
    val state: String = "",
    val updatedAt: String = "",
    val expiresAt: String? = null,
    val actions: List<String> = emptyList(),
    val activity: RealtimeActivityItem? = null,
)
