/*
 * Serializable content reference whose fields are all nullable strings defaulting to null.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * Time and status stay unparsed strings here.
 */
data class UnifiedContentReferencePayload(
    val contentCode: String? = null,
    val bodyType: String? = null,
    val h3Cell: String? = null,
    val h3DisplayCell: String? = null,

    val createTime: String? = null,
    val contentUserCode: String? = null,
    val referenceStatus: String? = null
): Serializable
