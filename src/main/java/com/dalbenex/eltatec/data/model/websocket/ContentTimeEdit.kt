/*
 * Content-time shapes sent by the client, where fuzzLevel is required.
 */
package com.dalbenex.eltatec.data.model.websocket

sealed interface ContentTimeEdit {
    data class Point(val timestamp: Long, val fuzzLevel: Int) : ContentTimeEdit

    data class Range(val startTime: Long, val endTime: Long) : ContentTimeEdit
}
