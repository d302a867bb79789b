package com.dalbenex.eltatec.utils

import com.google.gson.Gson
import com.google.gson.JsonElement

/**
 * The pending-request table: requests sent on the socket and not yet answered, by requestId, and
 * the newest sequence number sent for each request key. Callers lock on this object.
 */
class WebSocketRequests {
    class Request(
        val type: String,
        val id: String,
        val payload: JsonElement,
        val connectionId: Long,
        val createdAt: Long,
        val sequence: Long,
    ) {
        // Requests of one type about the same object share a key; only the newest one may change
        // visible state.
        val key: String
            get() = type + ownerKeys.joinToString("") { ":" + payload.asJsonObject.get(it)?.toString().orEmpty() }
    }

    val pending = LinkedHashMap<String, Request>()
    val latestSequences = LinkedHashMap<String, Long>()
    var streamOrder = 0L

    fun clock(): Long = System.currentTimeMillis()

    fun isExpired(request: Request): Boolean = clock() - request.createdAt > 120000L

    // The reply arrived.
    fun complete(requestId: String) = remove(requestId)

    fun remove(requestId: String): Request? = synchronized(this) { pending.remove(requestId) }

    fun clear() = synchronized(this) { pending.clear() }

    companion object {
        val gson = Gson()
        private val ownerKeys = listOf("sessionId", "gameId", "contentCode", "eventCode")
        // Payload fields kept with a pending request for matching its failure.
        val retainedPayloadKeys = ownerKeys + "teamVersion"
    }
}
