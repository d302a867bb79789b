/*
 * Holds a notice's title and body, both empty by default, and is Serializable.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GamePlayNoticeItem(
    val title: String = "",
    val body: String = "",
): Serializable
