/*
 * Serializable request payload whose device type defaults to the literal "android" when not
 * supplied.
 */
package com.dalbenex.eltatec.data.model.websocket

import androidx.compose.runtime.internal.StabilityInferred
import java.io.Serializable

@StabilityInferred(parameters = 1)
data class GetGuidesRequest(
    val deviceType: String = "android"
) : Serializable
