/*
 * Serializable request payload that pairs a required group code with a required role string.
 */
package com.dalbenex.eltatec.data.model.websocket

import androidx.compose.runtime.internal.StabilityInferred
import java.io.Serializable

@StabilityInferred(parameters = 1)
data class GroupRoleUpdateRequest(
    val groupCode: String,
    val role: String
) : Serializable
