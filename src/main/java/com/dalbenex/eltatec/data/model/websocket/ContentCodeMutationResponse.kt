/*
 * Carries the outcome of a content code change; every field has a default, and relationId is null
 * when absent.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentCodeMutationResponse(
    val success: Boolean = false,
    val message: String = "",
    val contentCode: String = "",
    val relationId: Long? = null
) : Serializable
