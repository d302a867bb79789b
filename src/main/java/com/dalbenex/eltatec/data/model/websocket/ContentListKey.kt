/*
 * Groups serializable filter fields for a content list; surface is the only field without a
 * default, and as a data class two keys are equal only when every field matches.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentListKey(
    val surface: String,
    val channelCode: String = "",
    val userCode: String = "",
    val sign: Int = 0,
    val status: Int = 0,
    val relationState: String = "",
    val servingSize: Int? = null,
    val h3Cell: String = "",
    val startTime: String = "",
    val viewport: ContentViewport? = null,
    val parentContentCode: String = "",
    val windowCentered: Boolean = false
) : Serializable
