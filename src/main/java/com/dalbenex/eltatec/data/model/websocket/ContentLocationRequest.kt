/*
 * Request for content located in one H3 cell.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.utils.H3Location

data class ContentLocationRequest(
    val h3Cell: String,                        // H3 셀 ID
    val type: String = "contentLocation",      // 고정값
    val resolutionRatio: String? = null,
) {
    init {
        // An empty cell passes; otherwise normalizing must return the same string, or construction
        // throws.
        require(h3Cell.isEmpty() || H3Location.normalizeCell(h3Cell) == h3Cell)
    }
}
