package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

// --- MODELOS DE REQUEST (CLIENTE -> SERVIDOR) ---

// El 'context' interno de la pantalla imbricado
data class UiStateChatContext(
    val type: Int,
    val code: String,
) : Serializable
