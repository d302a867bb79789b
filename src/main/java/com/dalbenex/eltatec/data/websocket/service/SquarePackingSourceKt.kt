/*
 * Extension predicates that classify square ContentListKeys. The bare check needs sign 2, every
 * filter string blank and no viewport. The default check needs sign 0 and status 0 with the same
 * blank strings, and it ignores viewport.
 */
@file:JvmName("SquarePackingSourceKt")

package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.ContentListKey

/**
 * 是否为 sign=2 且无任何过滤字段（包括 viewport）的广场 key。
 */
fun ContentListKey.isBareSquareKey(): Boolean =
    surface == "square" &&
        sign == 2 &&
        parentContentCode.isBlank() &&
        relationState.isBlank() &&
        channelCode.isBlank() &&
        userCode.isBlank() &&
        h3Cell.isBlank() &&
        startTime.isBlank() &&
        viewport == null

/**
 * 是否为默认广场列表 key（sign=0, status=0），且 parentContentCode、relationState、channelCode、userCode、h3Cell、startTime 均为空。
 */
fun ContentListKey.isDefaultSquareKey(): Boolean =
    surface == "square" &&
        parentContentCode.isBlank() &&
        sign == 0 &&
        status == 0 &&
        relationState.isBlank() &&
        channelCode.isBlank() &&
        userCode.isBlank() &&
        h3Cell.isBlank() &&
        startTime.isBlank()

/**
 * Checks only the surface and relationState; every other field is ignored.
 */
fun ContentListKey.isSquareRelationEmpty(): Boolean =
    surface == "square" && relationState.isBlank()
