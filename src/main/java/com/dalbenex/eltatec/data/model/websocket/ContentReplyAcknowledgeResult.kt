/*
 * Holds an acknowledge outcome for a content code; both flags default to false, the code to empty.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentReplyAcknowledgeResult(
    val contentCode: String = "",
    val acknowledged: Boolean = false,
    val alreadyAcknowledged: Boolean = false
) : Serializable
