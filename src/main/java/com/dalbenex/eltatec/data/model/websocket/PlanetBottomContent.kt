/*
 * Holds one bottom-content payload as an immutable value; every field has a default, so an
 * instance built with no arguments has mode "hidden", empty text, revision 0 and no action or
 * icon.
 */
package com.dalbenex.eltatec.data.model.websocket

data class PlanetBottomContent(
    val mode: String = "hidden",
    val text: String = "",
    val action: PlanetBottomAction? = null,
    val streamId: String = "",
    val revision: Long = 0L,
    val serverTime: String = "",
    val reason: String = "",
    val countdownUntil: String = "",
    val icon: String? = null,
    val labelColor: String? = null,
    val iconEffect: String? = null,
    val iconAnimation: PlanetIconAnimation? = null
)
