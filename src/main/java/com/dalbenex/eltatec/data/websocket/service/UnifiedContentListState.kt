package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.ContentListResponse

data class UnifiedContentListState(
    val response: ContentListResponse,
    val contextGeneration: Long
) {
    /** The same list state over another response. */
    fun withResponse(response: ContentListResponse) = copy(response = response)
}
