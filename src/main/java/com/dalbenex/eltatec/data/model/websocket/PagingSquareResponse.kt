/*
 * Serializable grid page of content and integer ratios, with an optional local page id and row
 * pitch.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class PagingSquareResponse(
    val gridContentList: List<GridContentResponse> = emptyList(),
    val pageGridRatio: List<Int> = emptyList(),
    val localPageId: String? = null,
    val rowPitch: Float? = null,
): Serializable
