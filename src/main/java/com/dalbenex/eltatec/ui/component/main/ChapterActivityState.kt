/*
 * Holds Compose-observable chapter activity state keyed by event code, next to plain collections
 * that track outstanding requests keyed by request id. A request lives in pending, and loading or
 * commands may point its event code at its id. removePending and clearPending undo those links and
 * hand ids to retireRequest, which keeps a bounded history of finished ids and drops them from
 * acknowledged.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.GameDetail

internal class ChapterActivityState(
) {
    data class Pending(val type: String, val eventCode: String, val action: String?)

    val participants: SnapshotStateMap<String, List<User>> = mutableStateMapOf()
    val details: SnapshotStateMap<String, GameDetail> = mutableStateMapOf()
    val receivedAt: SnapshotStateMap<String, Long> = mutableStateMapOf()
    /**
     * loading and commands map an event code to a request id, which removePending compares before
     * removing.
     */
    val loading: SnapshotStateMap<String, String> = mutableStateMapOf()
    val commands: SnapshotStateMap<String, String> = mutableStateMapOf()
    val failures: SnapshotStateMap<String, String> = mutableStateMapOf()
    val closedEventCodes: SnapshotStateList<String> = mutableStateListOf()
    internal val retiredRequests: LinkedHashSet<String> = linkedSetOf()
    internal val acknowledged: MutableSet<String> = linkedSetOf()
    internal val pending: MutableMap<String, Pending> = linkedMapOf()
    internal val countdownRefreshes: MutableSet<String> = linkedSetOf()
    var displayedEventCode by mutableStateOf<String?>(null)

    /** 章节尚不可进入时返回剩余倒计时秒数（不小于 0），否则返回 null。 */
    fun remainingCountdownSeconds(nowMillis: Long, code: String): Long? =
        details[code]?.activity
            ?.takeUnless { it.canEnterChapters }
            ?.let { activity ->
                val received = receivedAt[code] ?: return@let null
                // Integer division floors the elapsed time: received at 10_000 with now at 12_500
                // gives 2 s, so a 30 s countdown reports 28. A clock earlier than receipt counts
                // as 0.
                val elapsed = (nowMillis - received).coerceAtLeast(0L) / 1_000L
                (activity.startCountdownSeconds - elapsed).coerceAtLeast(0L)
            }

    /**
     * Leaves details, failures, closedEventCodes and displayedEventCode untouched.
     */
    fun clearPending() {
        pending.keys.toList().forEach(::retireRequest)
        pending.clear()
        acknowledged.clear()
        loading.clear()
        commands.clear()
        countdownRefreshes.clear()
    }

    fun removePending(id: String) {
        val item = pending.remove(id) ?: return
        retireRequest(id)
        // Clears the slot only if it still holds this id, so a newer request for the same event
        // code keeps its entry.
        if (loading[item.eventCode] == id) loading.remove(item.eventCode)
        if (commands[item.eventCode] == id) commands.remove(item.eventCode)
    }

    /** 最多保留 256 个已退役请求，超出时丢弃最早的一个。 */
    fun retireRequest(id: String) {
        if (retiredRequests.size >= 256) retiredRequests.remove(retiredRequests.first())
        retiredRequests += id
        acknowledged -= id
    }
}
