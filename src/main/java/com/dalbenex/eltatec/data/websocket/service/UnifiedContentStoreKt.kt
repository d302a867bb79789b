/*
 * Relates list requests and responses through ContentListKey. toListKey builds the key a request
 * is filed under, turning null strings into "" and a null windowCentered into false. matches
 * checks a response against a key using the same normalization.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.data.model.websocket.ContentListRequest
import com.dalbenex.eltatec.data.model.websocket.ContentListResponse

fun ContentListKey.matches(response: ContentListResponse): Boolean {
    // A missing or blank response startTime matches any key startTime; viewport and windowCentered
    // are not compared.
    return surface == response.surface &&
        channelCode == response.channelCode.orEmpty() &&
        userCode == response.userCode.orEmpty() &&
        sign == response.sign &&
        status == response.status &&
        relationState == response.relationState.orEmpty() &&
        servingSize == response.servingSize &&
        h3Cell == response.h3Cell.orEmpty() &&
        (response.startTime.isNullOrBlank() || startTime == response.startTime)
}

/**
 * Requests that differ only in null versus "" strings share a key: a channelCode of null and one
 * of "" give the same key.
 */
fun ContentListRequest.toListKey(): ContentListKey = ContentListKey(
    surface = surface,
    channelCode = channelCode.orEmpty(),
    userCode = userCode.orEmpty(),
    sign = sign,
    status = status,
    relationState = relationState.orEmpty(),
    servingSize = servingSize,
    h3Cell = h3Cell.orEmpty(),
    startTime = startTime.orEmpty(),
    viewport = viewport,
    windowCentered = windowCentered == true,
)
