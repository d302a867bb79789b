/*
 * Pairs one content code with an integer freezeTime; neither field has a default.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentSeenFreezeRequest(
    val contentCode: String,
    val freezeTime: Int
) : Serializable
