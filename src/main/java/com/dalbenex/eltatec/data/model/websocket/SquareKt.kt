/*
 * Returns true when channelCode is non-blank, sign is nonzero, or relationState is non-blank.
 */
@file:JvmName("SquareKt")

package com.dalbenex.eltatec.data.model.websocket

fun SquareContentQuery.supportsCursorPagination(): Boolean =
    channelCode.isNotBlank() || sign != 0 || !relationState.isNullOrBlank()
