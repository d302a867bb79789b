package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail

/**
 * Immutable snapshot of one share-link load: its code and revision, its current phase, its link
 * kind, the loaded event or game, a server flag, and a purchase revision.
 */
data class EventShareState(
    val code: String,
    val revision: Long,
    val phase: EventSharePhase,
    val event: EventResponse?,
    val fromServer: Boolean,
    val kind: ShareLinkKind,
    val game: GameCatalogDetail?,
    val purchaseRevision: Long
)
