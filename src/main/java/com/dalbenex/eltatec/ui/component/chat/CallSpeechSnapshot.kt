/*
 * An immutable speech-level reading: volume is the louder of local and remote, or 0 when disabled.
 */
package com.dalbenex.eltatec.ui.component.chat

data class CallSpeechSnapshot(
    val enabled: Boolean = false,
    val local: Int = 0,
    val remote: Int = 0,
    val sessionId: Long = 0L,
) {
    val volume: Int get() = if (enabled) maxOf(local, remote) else 0
}
