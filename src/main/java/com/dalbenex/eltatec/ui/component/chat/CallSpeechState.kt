/*
 * Holds the shared snapshot flow and the runtime that owns it. release resets the runtime, the
 * active session id and the snapshot only when the caller is the current runtime, compared by
 * identity, so a stale runtime cannot wipe a newer session.
 */
package com.dalbenex.eltatec.ui.component.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CallSpeechState {
    val stateFlow = MutableStateFlow(CallSpeechSnapshot())
    val state: StateFlow<CallSpeechSnapshot> = stateFlow.asStateFlow()
    var runtime: ChatRtcRuntime? = null
    var sessionCounter = 0L
    var activeSessionId = -1L

    @Synchronized
    fun release(runtime: ChatRtcRuntime) {
        if (this.runtime !== runtime) {
            return
        }
        this.runtime = null
        activeSessionId = -1L
        stateFlow.value = CallSpeechSnapshot()
    }
}
