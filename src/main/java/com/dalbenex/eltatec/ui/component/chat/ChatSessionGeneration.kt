/*
 * Pairs a volatile generation counter with an active channel; a generation counts only while some
 * channel is active.
 */
package com.dalbenex.eltatec.ui.component.chat

import kotlin.jvm.Volatile

/**
 * 채널별 세션 세대(generation).
 */
class ChatSessionGeneration {

    @Volatile
    var generation: Long = 0

    @Volatile
    @JvmField
    var activeChannel: String? = null

    fun isCurrentGeneration(generation: Long): Boolean {
        return activeChannel != null && generation == this.generation
    }

    operator fun get(channel: String): Long? {
        // Reads the volatile counter once, before the channel checks, so one snapshot is returned.
        val gen = generation
        return if (activeChannel == channel && channel.isNotBlank()) {
            gen
        } else {
            null
        }
    }
}
