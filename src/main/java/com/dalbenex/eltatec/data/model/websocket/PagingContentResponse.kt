/*
 * Serializable grid page holding content items and integer ratios, both defaulting to empty.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class PagingContentResponse(
    val gridContentList: List<GridContentItemResponse> = emptyList(),
    val pageGridRatio: List<Int> = emptyList(),
): Serializable
