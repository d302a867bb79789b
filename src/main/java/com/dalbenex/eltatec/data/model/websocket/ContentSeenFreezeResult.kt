/*
 * Holds a content code, an integer freezeTime and a resumeAt string, each with a default.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentSeenFreezeResult(
    val contentCode: String = "",
    val freezeTime: Int = 0,
    val resumeAt: String = ""
) : Serializable
