/*
 * One guide entry with directory, content and sort order; all fields default.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class FcGuideResponse(
    val id: Int = 0,
    val directory: String = "",
    val content: String = "",
    val sortOrder: Int = 0
) : Serializable
