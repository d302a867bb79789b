/*
 * Holds one decoded socket event: its payload kept as a Result, and the Type it was decoded as, so
 * callers read it only by naming that type.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.ChapterActivityResponse
import com.dalbenex.eltatec.data.model.websocket.RequestFailed
import java.lang.reflect.Type

class DecodedWebSocketEvent(
    val type: String,
    val payloadType: Type?,
    val payload: Result<Any>,
    val upload: UploadEventInfo?,
    val requestId: String?,
    val activityFailure: RequestFailed?,
    val chapterResponse: ChapterActivityResponse?,
) {
    /**
     * The TypeToken subclass keeps generic arguments, so List<X> is compared in full.
     */
    inline fun <reified T> event(): T = decodePayload(object : TypeToken<T>() {}.type)

    fun <T> decodePayload(type: Type): T {
        // A type that differs even in its generic arguments throws. A failed decode rethrows its
        // stored exception.
        if (payloadType != type) {
            throw IllegalArgumentException("Unexpected payload type for ${this.type}: $type")
        }
        @Suppress("UNCHECKED_CAST")
        return payload.getOrThrow() as T
    }
}
