/*
 * Holds one chat message: its display content and color, its kind, an optional quote and an
 * optional source FcMessage.
 */
package com.dalbenex.eltatec.data.model

import androidx.compose.ui.graphics.Color
import com.dalbenex.eltatec.data.model.websocket.FcMessage
import java.util.UUID

/**
 * stableKey defaults to a new random UUID, so two messages built with the same other fields still
 * compare unequal.
 */
data class Message(
    var content: String = "",
    var color: Color = Color.Unspecified,
    val isTemp: Boolean = false,
    var type: MessageType = MessageType.TEXT,
    val quotedUnifiedContent: UnifiedContentQuote? = null,
    val message: FcMessage? = null,
    val stableKey: String = UUID.randomUUID().toString()




)
