/*
 * Keeps the bottom panel's content and a pending action in Compose state, changed only through
 * applyIncoming, reset and the expiry timer. expectFreshFrame, which reload forwards to, flags
 * that a frame is expected and, when content is shown, starts a three-second job that resets
 * everything and calls onExpired unless an accepted frame cancels it first.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.mutableStateOf
import com.dalbenex.eltatec.data.model.websocket.PlanetBottomContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PlanetBottomState {
    private val contentState = mutableStateOf<PlanetBottomContent?>(null)
    private val pendingActionState = mutableStateOf<PendingAction?>(null)
    /**
     * Wall-clock time of the last accepted frame; zero before any frame and after reset.
     */
    var lastUpdatedMillis = 0L
        private set
    var frameExpected = false
    private var expiryJob: Job? = null

    val content: PlanetBottomContent?
        get() = contentState.value

    var pendingAction: PendingAction?
        get() = pendingActionState.value
        internal set(value) { pendingActionState.value = value }

    data class PendingAction(val id: String, val opensDetail: Boolean, val opensLayout: Boolean)

    fun reset() {
        frameExpected = false
        expiryJob?.cancel()
        expiryJob = null
        contentState.value = null
        pendingAction = null
        lastUpdatedMillis = 0L
    }

    // Clears the current content if no fresh frame replaces it before the timeout.
    fun expectFreshFrame(scope: CoroutineScope, onExpired: () -> Unit) {
        frameExpected = true
        expiryJob?.cancel()
        expiryJob = null
        // With no content there is nothing to expire, so only the flag is set and no job starts.
        if (contentState.value == null) return
        expiryJob = scope.launch {
            delay(FRAME_EXPIRY_TIMEOUT_MILLIS)
            // Cleared before reset so that reset does not cancel this still-running job.
            expiryJob = null
            reset()
            onExpired()
        }
    }

    /** After a reconnect the content stays until a fresh frame replaces it, or goes at the timeout. */
    fun reload(scope: CoroutineScope, onExpired: () -> Unit) = expectFreshFrame(scope, onExpired)

    companion object {
        private const val FRAME_EXPIRY_TIMEOUT_MILLIS = 3_000L

        // Within one stream a frame must raise the revision: with revision 5 shown, 4 or 5 is
        // dropped and 6 accepted; a frame of another stream is accepted at any revision.
        fun applyIncoming(state: PlanetBottomState, content: PlanetBottomContent) {
            val now = System.currentTimeMillis()
            val incumbent = state.contentState.value
            // Ignore frames of the same stream that are not newer than the current one.
            if (incumbent != null && incumbent.streamId == content.streamId && content.revision <= incumbent.revision) return
            state.frameExpected = false
            // Stops a pending expiry so the content just accepted is not wiped by the timer.
            state.expiryJob?.cancel()
            state.expiryJob = null
            if (incumbent == null || incumbent.streamId != content.streamId || incumbent.revision != content.revision) state.pendingAction = null
            state.contentState.value = content
            state.lastUpdatedMillis = now
        }
    }
}
