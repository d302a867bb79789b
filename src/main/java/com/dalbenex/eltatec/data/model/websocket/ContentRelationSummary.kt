/*
 * Describes one relation by type and target code; targetAvailable defaults to true, the strings to
 * empty.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentRelationSummary(
    val type: String = "",
    val targetContentCode: String = "",
    val targetAvailable: Boolean = true
) : Serializable
