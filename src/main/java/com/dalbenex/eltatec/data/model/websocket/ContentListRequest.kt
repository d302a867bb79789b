/*
 * Bundles the parameters of a content-list request into one immutable value: only requestId,
 * surface and count are required, and every other field defaults to null, or to zero for sign and
 * status.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * As a data class, equals and hashCode cover every constructor property, so two requests are
 * unequal if any one field differs.
 */
data class ContentListRequest(
    val requestId: String,
    val surface: String,
    val viewport: ContentViewport? = null,
    val viewportPoints: ContentViewportPoints? = null,
    val knownResultToken: String? = null,
    val forceRefresh: Boolean? = null,
    val h3Cell: String? = null,
    val startTime: String? = null,
    val channelCode: String? = null,
    val userCode: String? = null,
    val sign: Int = 0,
    val status: Int = 0,
    val servingSize: Int? = null,
    val includeRelations: Boolean? = null,
    val relationState: String? = null,
    val count: Int,
    val cursor: ContentCursor? = null,
    val resolutionRatio: String? = null,
    val dpi: Float? = null,
    val windowCentered: Boolean? = null
) : Serializable
