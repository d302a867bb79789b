package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.ContentItem

/** 发布器完成时的 typed 信号。 */
data class ComposerPublicationCompletion(
    val generation: Long,
    val content: ContentItem?,
    val hasLocation: Boolean,
    val animationComplete: Boolean,
)
