/*
 * Holds one reply about a content list (status flags, request identity, paging cursor and items)
 * and, through listKey, reduces its filter fields to a ContentListKey whose text fields are never
 * null.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.User
import java.io.Serializable
import kotlin.jvm.Transient

/**
 * Every field has a default, so the object can be built from any subset of fields; hasContentList
 * and hasSquareContent are marked transient, so Java serialization leaves them out.
 */
data class ContentListResponse(
    val mapScope: ContentMapScope? = null,
    val unchanged: Boolean = false,
    val resultToken: String? = null,
    @Transient val hasContentList: Boolean = true,
    @Transient val hasSquareContent: Boolean = true,
    val success: Boolean = false,
    val message: String = "",
    val requestId: String? = null,
    val fullSnapshot: Boolean = false,
    val surface: String = "",
    val sign: Int = 0,
    val status: Int = 0,
    val relationState: String? = null,
    val channelCode: String? = null,
    val userCode: String? = null,
    val servingSize: Int? = null,
    val h3Cell: String? = null,
    val startTime: String? = null,
    val channelInterestScore: Double = 1.0,
    val channel: Channel? = null,
    val sysUser: User? = null,
    val squareContent: List<ContentItem> = emptyList(),
    val pagingSquareContent: List<PagingContentResponse> = emptyList(),
    val contentList: List<ContentItem> = emptyList(),
    val nextCursor: ContentCursor? = null
): Serializable {
    /**
     * Copies nine filter fields into the key and turns each null text field into an empty string,
     * so a channelCode of null and one of "" yield the same key value; servingSize stays nullable
     * and passes through unchanged.
     */
    fun listKey() = ContentListKey(
        surface = surface,
        channelCode = channelCode.orEmpty(),
        userCode = userCode.orEmpty(),
        sign = sign,
        status = status,
        relationState = relationState.orEmpty(),
        servingSize = servingSize,
        h3Cell = h3Cell.orEmpty(),
        startTime = startTime.orEmpty()
    )
}
