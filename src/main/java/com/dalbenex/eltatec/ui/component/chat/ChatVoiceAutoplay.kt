package com.dalbenex.eltatec.ui.component.chat

import android.os.SystemClock
import androidx.compose.runtime.mutableStateListOf

/**
 * Voice messages from others waiting to be played once they are on screen (the loop in ChatScreen
 * takes them off the queue).
 */
class ChatVoiceAutoplay {
    data class Waiting(
        val messageCode: String,
        val url: String,
        val duration: Double,
        val roomId: String,
    )

    val queue = mutableStateListOf<Waiting>()
    val visibleCodes = LinkedHashSet<String>()
    val startedKeys = HashSet<String>()
    val endedKeys = HashSet<String>()
    var lastPlayedAt = Long.MIN_VALUE / 2
    var lastSpeechAt = Long.MIN_VALUE / 2

    fun now(): Long = SystemClock.elapsedRealtime()

    /**
     * A message is queued once: a blank code or url, or a code already queued, is ignored.
     */
    fun enqueue(messageCode: String, audioUrl: String, duration: Double, roomId: String) {
        if (messageCode.isBlank() || audioUrl.isBlank()) return
        if (!startedKeys.add(messageCode)) return
        queue.add(Waiting(messageCode, audioUrl, duration, roomId))
    }
}
