package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.mutableStateMapOf
import java.util.UUID

/**
 * The media pickers in flight. A ticket is issued when a picker opens, with the context (user,
 * target, presentation) it was opened for; its result is taken by ticket id and binds the target's
 * one slot while the files are processed. A context that no longer matches makes the ticket stale.
 */
internal class MediaSelections {
    class Ticket(val id: String, val context: MediaSelectionContext)

    private val issued = mutableMapOf<String, Ticket>()
    val selections = mutableStateMapOf<MediaSelectionTarget, Ticket>()

    /** A ticket for a picker opened for [context]; null without a context or while the target is busy. */
    fun requestTicket(context: MediaSelectionContext?): Ticket? {
        if (context == null || isFull(context.target)) return null
        return Ticket(UUID.randomUUID().toString(), context).also { issued[it.id] = it }
    }

    /** The issued ticket with [id], handed out once. */
    fun takeTicket(id: String?): Ticket? = id?.let(issued::remove)

    /**
     * Binds the target's slot to [ticket] while its context still matches [context]. The caller
     * releases it (scheduleRelease is false at every call site).
     */
    fun tryAcquire(ticket: Ticket, context: MediaSelectionContext?, scheduleRelease: Boolean): Boolean {
        if (context == null || context != ticket.context) return false
        val holder = selections[context.target]
        if (holder != null && holder !== ticket) return false
        selections[context.target] = ticket
        return true
    }

    fun owns(ticket: Ticket, context: MediaSelectionContext?): Boolean =
        context != null && ticket.context == context && selections[context.target] === ticket

    fun isActive(target: MediaSelectionTarget): Boolean = selections.containsKey(target)

    fun isFull(target: MediaSelectionTarget): Boolean =
        isActive(target) || issued.values.any { it.context.target == target }

    fun release(ticket: Ticket?) {
        if (ticket == null) return
        issued.remove(ticket.id)
        if (selections[ticket.context.target] === ticket) selections.remove(ticket.context.target)
    }

    // The names the pickers, the chat and the cropper use for the same steps.

    fun select(context: MediaSelectionContext?): Ticket? = requestTicket(context)

    fun issueTicket(context: MediaSelectionContext?): Ticket? = requestTicket(context)

    fun emit(context: MediaSelectionContext?): Ticket? = requestTicket(context)

    fun take(id: String?): Ticket? = takeTicket(id)

    fun createTicket(id: String?): Ticket? = takeTicket(id)

    fun isCurrent(ticket: Ticket, context: MediaSelectionContext?): Boolean = owns(ticket, context)

    fun bindTicket(ticket: Ticket, context: MediaSelectionContext?, scheduleRelease: Boolean): Boolean =
        tryAcquire(ticket, context, scheduleRelease)

    fun bindSlot(ticket: Ticket, context: MediaSelectionContext?, scheduleRelease: Boolean): Boolean =
        tryAcquire(ticket, context, scheduleRelease)

    fun releaseTicket(ticket: Ticket?) = release(ticket)

    /** The picked media may be processed while its ticket still holds the target's slot. */
    fun beginProcessing(ticket: Ticket): Boolean = selections[ticket.context.target] === ticket

    /** The processed media is handed on only while the ticket still holds the slot, which it then frees. */
    fun commitProcessed(ticket: Ticket, previewUrl: String, sheetVideo: Boolean): Boolean {
        if (selections[ticket.context.target] !== ticket) return false
        release(ticket)
        return true
    }
}
