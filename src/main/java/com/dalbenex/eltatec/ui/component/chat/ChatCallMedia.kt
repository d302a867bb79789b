package com.dalbenex.eltatec.ui.component.chat

/**
 * Call media kinds and the action reported for each.
 */
enum class ChatCallMedia(val action: String) {
    /**
     * These strings become ChatCallIntimacyReport.action.
     */
    Voice("voice_call"),
    Video("video_call"),
}
