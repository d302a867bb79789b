package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 콘텐츠 수정 **요청**
 */
data class ContentEditRequest(
    val type: String,
    val textContent: String? = null,
    val bodyType: String? = null,
    val contentSubtype: Int? = null,
    val h3Cell: String? = null,
    val channelCode: String? = null,
    val relation: ContentRelationSummary? = null,
    val contentCode: String? = null,
    val resolutionRatio: String? = null,
    val dpi: Float? = null,
    val voice: PostVoice? = null
) : Serializable
