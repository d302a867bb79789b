/*
 * Tracks which chat the presence sound belongs to: a direct chat with a non-blank target gets the
 * key direct:<trimmed target>, and anything else shares the key group. Only a key change clears
 * soundPlayed, so " abc " followed by "abc" keeps it.
 */
package com.dalbenex.eltatec.ui.component.chat

class DirectChatPresenceSoundState {
    var enabled = false
    var presenceKey: String? = null
    var directTargetCode: String? = null
    var soundPlayed = false

    fun updatePresence(type: Int, target: String?) {
        val safeTarget = target?.trim().orEmpty()
        val nextKey =
            if (type == 0 && safeTarget.isNotEmpty()) "direct:$safeTarget" else "group"

        if (nextKey == presenceKey) {
            return
        }

        presenceKey = nextKey
        directTargetCode =
            if (type == 0 && safeTarget.isNotEmpty()) safeTarget else null
        soundPlayed = false
    }
}

/**
 * The sound cue for the direct-chat partner entering or leaving the call.
 */
enum class DirectChatPresenceCue { Entered, Left }
