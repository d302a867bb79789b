/*
 * Holds one game instance's result and reason, plus an optional raw JSON next trigger; every field
 * has a default, so it can be built with no arguments.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonObject
import java.io.Serializable

data class GeoGameResult(
    val instanceId: String = "",
    val result: String = "",
    val reason: String = "",
    val nextTrigger: JsonObject? = null
) : Serializable
