/*
 * Carries a chapter activity's state for one member, deriving whether it has ended, whether the
 * member takes part, and whether an action is allowed.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ChapterActivity(
    val eventCode: String = "",
    val ownerUserCode: String = "",
    val state: String = "",
    val memberStatus: String = "",
    val startTime: String = "",
    val plannedEndTime: String = "",
    val serverTime: String = "",
    val startCountdownSeconds: Long = 0,
    val canEnterChapters: Boolean = false,
    val canAdvance: Boolean = false,
    val canEnd: Boolean = false,
    val canLeave: Boolean = false,
    val canFinish: Boolean = false,
    val reasonCode: String = "",
    val revision: Long = 0,
    val result: String = "",
    val groupCode: String = ""
) : Serializable {
    /**
     * Any other state, empty included, counts as not ended.
     */
    val hasEnded: Boolean get() = state in setOf("won", "expired", "stopped", "ended")
    /**
     * A blank member status counts as participating.
     */
    val isParticipating: Boolean get() = memberStatus.isEmpty() || memberStatus == "participating"
    /**
     * Unknown actions, including advance, return false regardless of canAdvance.
     */
    fun permits(action: String): Boolean = when (action) {
        "finish" -> canFinish
        "end" -> canEnd
        "leave" -> canLeave
        else -> false
    }
}
