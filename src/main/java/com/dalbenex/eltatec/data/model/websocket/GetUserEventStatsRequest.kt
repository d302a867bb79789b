/*
 * Serializable request payload with one required event code string and no default value.
 */
package com.dalbenex.eltatec.data.model.websocket

import androidx.compose.runtime.internal.StabilityInferred
import java.io.Serializable

@StabilityInferred(parameters = 1)
data class GetUserEventStatsRequest(
    val eventCode: String
) : Serializable
