/*
 * Holds publish options for content: visibilityType defaults to 1 and every other field defaults
 * to null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentPublishRequest(
    val visibilityType: Int = 1,
    val whoCanSee: String? = null,
    val scheduledPublishTime: String? = null,
    val saveAsDraft: Boolean? = null,
    val seriesTargetContentCode: String? = null
) : Serializable
