package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.ContentListResponse

data class UnifiedContentListState(
    val response: ContentListResponse,
    val generation: Long
)
