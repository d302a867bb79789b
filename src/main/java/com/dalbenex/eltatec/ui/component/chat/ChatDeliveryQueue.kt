package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.mutableStateMapOf
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.websocket.SendMessageStruct
import java.util.UUID

/**
 * Sent chat messages waiting for the server's echo, keyed by the request id they were sent with,
 * and the delivery status of each.
 */
class ChatDeliveryQueue(val clock: () -> Long = System::currentTimeMillis) {

    class Pending(
        val id: String,
        val sender: String,
        val payload: SendMessageStruct,
        val createdAt: Long,
        val quote: UnifiedContentQuote?,
        var status: ChatDeliveryStatus,
    )

    val pendingById = LinkedHashMap<String, Pending>()
    val statuses = mutableStateMapOf<String, ChatDeliveryStatus>()

    /**
     * Pending entries expire after 23 hours.
     */
    fun isStale(pending: Pending): Boolean = clock() - pending.createdAt >= 82_800_000L

    /**
     * Stale entries are purged before the new one is registered as SENDING.
     */
    fun add(payload: SendMessageStruct, sender: String): Pending {
        pendingById.entries.removeAll { entry -> isStale(entry.value) }
        val pending = Pending(
            UUID.randomUUID().toString(),
            sender,
            payload,
            clock(),
            null,
            ChatDeliveryStatus.SENDING,
        )
        pendingById[pending.id] = pending
        statuses[pending.id] = pending.status
        return pending
    }

    /**
     * True only when a known delivery moves to another status.
     */
    fun updateStatus(id: String, status: ChatDeliveryStatus): Boolean {
        val current = statuses[id] ?: return false
        if (current == status) return false
        statuses[id] = status
        pendingById[id]?.status = status
        return true
    }

    fun confirm(id: String, status: ChatDeliveryStatus) {
        pendingById[id]?.status = status
        statuses[id] = status
    }

    /**
     * The deliveries of this user still waiting for their echo, oldest first.
     */
    fun dueOwnedByCurrentUser(userCode: String): List<Pending> =
        pendingById.values
            .filter { it.sender == userCode && !isStale(it) && it.status != ChatDeliveryStatus.REJECTED }
            .sortedBy { it.createdAt }
}
