package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

// --- MODELOS DE RESPUESTAS (SERVIDOR -> CLIENTE) ---
// Timeline
data class TimelineResponse(
    val time: String = "",
    val event: String = "",
    val eventType: String = "",
    val `object`: String = "",
    val contentCode: String? = null,
    val interactionUser: TimelineInteractionUser? = null,
    val playSessionId: String? = null,
) : Serializable
