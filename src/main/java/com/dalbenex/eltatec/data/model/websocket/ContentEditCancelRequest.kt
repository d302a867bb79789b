/*
 * Holds an optional resolutionRatio string that stays null unless the caller sets it.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentEditCancelRequest(
    val resolutionRatio: String? = null
) : Serializable
