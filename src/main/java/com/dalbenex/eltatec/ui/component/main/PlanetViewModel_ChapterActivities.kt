/*
 * Tracks chapter-activity requests sent over the shared websocket client and applies their answers
 * to the shared `chapterActivities` state. `sendChapterTracked` records each request under a
 * random request id, marks its event code as loading (detail requests) or commanding (all other
 * types), sends it and arms a 32-second timeout. `handleChapterResponse` matches incoming messages
 * to those pending entries, stores newer details by revision and clears an activity once it is
 * finished or left. `failChapterRequest` handles errors, network failures and timeouts in one
 * place. `chapterRequestTimeouts` must stay in step with `pending`, which is why every
 * cancellation goes through `cancelChapterRequest` or `resetChapterState`.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.lifecycle.viewModelScope
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.ChapterActivity
import com.dalbenex.eltatec.data.model.websocket.StepDetail
import com.dalbenex.eltatec.data.websocket.service.DecodedWebSocketEvent
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Uses the stored detail's session id when it is non-blank and falls back to the event code
 * otherwise; for example, a stored session id of "" for "E1" gives {"eventCode": "E1"}.
 */
internal fun PlanetViewModel.buildChapterParams(eventCode: String): Map<String, String> =
    chapterActivities.details[eventCode]?.session?.sessionId
        ?.takeIf { it.isNotBlank() }
        ?.let { mapOf("sessionId" to it) }
        ?: mapOf("eventCode" to eventCode)

internal fun isStepActionable(step: StepDetail, activity: ChapterActivity?): Boolean {
    // A null activity fails this check, so no step is actionable until a detail with
    // `canEnterChapters` set has been stored.
    if (activity?.canEnterChapters != true || !step.canViewDetail) return false
    // The type is trimmed and lowercased first, so " Game " with a status of "CURRENT", a
    // non-blank step id and a participating member counts as actionable.
    return when (step.stepType.trim().lowercase()) {
        "review" -> true
        "game" -> activity.isParticipating && step.stepId.isNotBlank() && step.status.lowercase() == "current"
        "dynamic" -> step.mainAction?.isJsonObject == true
        "trigger" -> activity.canFinish &&
            step.mainAction?.takeIf { it.isJsonPrimitive }?.asString == "game_session_finish"
        else -> false
    }
}

internal fun PlanetViewModel.clearChapterActivity(eventCode: String) {
    val state = chapterActivities
    // Marking the event closed makes `handleChapterResponse` drop later successful responses for
    // it, until `requestChapterDetail` reopens it.
    if (eventCode !in state.closedEventCodes) {
        state.closedEventCodes.add(eventCode)
    }
    // The matching request ids are collected first and then removed one by one through
    // `removePending`.
    state.pending
        .filterValues { it.eventCode == eventCode }
        .keys
        .toList()
        .forEach(state::removePending)
    state.details.remove(eventCode)
    state.receivedAt.remove(eventCode)
    state.loading.remove(eventCode)
    state.commands.remove(eventCode)
    state.failures.remove(eventCode)
    state.participants.remove(eventCode)
    state.countdownRefreshes.remove(eventCode)
    closedActivityPages.add(eventCode)
}

internal fun PlanetViewModel.sendChapterAction(
    eventCode: String,
    action: String,
) {
    val activity = chapterActivities.details[eventCode]?.activity ?: return
    // Only one command per event may be in flight; while `commands` holds an entry for the event,
    // further actions are ignored.
    if (!activity.permits(action) || chapterActivities.commands.containsKey(eventCode)) return
    sendChapterTracked(
        type = "activity_game_control",
        eventCode = eventCode,
        params = buildChapterParams(eventCode) + ("action" to action),
        action = action,
    )
}

internal fun PlanetViewModel.resetChapterState(clearDetails: Boolean) {
    // Timeouts are cancelled first so that none can fire `failChapterRequest` against state that
    // is being cleared.
    chapterRequestTimeouts.values.forEach { it.cancel() }
    chapterRequestTimeouts.clear()
    val state = chapterActivities
    if (clearDetails) {
        state.clearPending()
        state.details.clear()
        state.receivedAt.clear()
        state.failures.clear()
        state.participants.clear()
        state.closedEventCodes.clear()
        state.displayedEventCode = null
    } else {
        state.clearPending()
    }
}

internal fun PlanetViewModel.failChapterRequest(
    requestId: String,
    reason: String,
    message: String,
): Boolean {
    // Returns true when the request is retired or has been handled here, and false only for an id
    // with no pending entry, such as one that was already cancelled.
    if (requestId in chapterActivities.retiredRequests) return true
    val pending = chapterActivities.pending[requestId] ?: return false
    // Cancelling first means a second failure for the same id finds no pending entry and returns
    // false.
    cancelChapterRequest(requestId)
    // If the member has left, the whole activity is cleared and no message is shown.
    if (reason == "activity_member_left") {
        clearChapterActivity(pending.eventCode)
        return true
    }
    // A server message that only repeats the failure code is replaced by a localized one
    val fallback = message
        .takeIf { it.isNotBlank() && it != reason }
        ?: when (reason) {
            "activity_not_participant" -> R.string.experience_chapter_error_not_participant
            "activity_owner_required" -> R.string.experience_chapter_error_owner_required
            "activity_exit_not_available" -> R.string.experience_chapter_error_exit_unavailable
            "activity_not_started" -> R.string.experience_chapter_error_not_started
            "activity_session_mismatch", "stale_instance" -> R.string.experience_chapter_error_stale_instance
            "activity_step_not_current" -> R.string.experience_chapter_error_step_not_current
            "activity_registration_closed" -> R.string.experience_chapter_error_registration_closed
            "activity_member_left" -> R.string.experience_chapter_error_member_left
            else -> R.string.experience_chapter_error_generic
        }.let(EltaTecApplication.context::getString)
    // A failed detail request is stored as a per-event failure only when no detail exists, so an
    // older detail stays visible. A failed command instead sets the shared error message and
    // reloads the detail.
    if (pending.type == "game_session_detail") {
        if (!chapterActivities.details.containsKey(pending.eventCode)) {
            chapterActivities.failures[pending.eventCode] = fallback
        }
    } else {
        experienceErrorMessage = fallback
        requestChapterDetail(pending.eventCode)
    }
    return true
}

internal fun PlanetViewModel.cancelChapterRequest(requestId: String) {
    chapterActivities.removePending(requestId)
    chapterRequestTimeouts.remove(requestId)?.cancel()
}

/**
 * Returns true when the message is consumed as a chapter response, and false so that other
 * handlers can process it.
 */
internal fun PlanetViewModel.handleChapterResponse(
    message: DecodedWebSocketEvent,
): Boolean {
    message.requestId?.let { requestId ->
        if (requestId in chapterActivities.retiredRequests) return true
    }
    val pending = message.requestId?.let(chapterActivities.pending::get)
    val response = message.chapterResponse
    // A message without a chapter payload is treated as an invalid response only if it answers one
    // of this model's pending requests.
    if (response == null) {
        if (pending != null) {
            failChapterRequest(
                message.requestId!!,
                "invalid_response",
                "",
            )
            return true
        }
        return false
    }
    if (!response.isActivity &&
        pending == null &&
        message.type != "activity_game_control"
    ) {
        return false
    }
    // A request id with no pending entry belongs to a request that was cancelled or never sent
    // here, so the message is swallowed.
    if (message.requestId != null && pending == null) return true
    val eventCode =
        response.resolvedEventCode.ifBlank { pending?.eventCode.orEmpty() }
    // Either no event code can be found, or the response names a different event than the request
    // did; both cases are dropped.
    if (eventCode.isBlank() || (pending != null && pending.eventCode != eventCode)) {
        return true
    }
    // Failures that carry no request id are consumed without any effect.
    if (!response.ok) {
        message.requestId?.let {
            failChapterRequest(it, response.failureCode, response.reason)
        }
        return true
    }
    if (eventCode in chapterActivities.closedEventCodes) {
        message.requestId?.let(this::cancelChapterRequest)
        return true
    }
    val terminal = response.detail?.activity ?: response.activity
    // A finished member status, taken from the detail's activity if present and otherwise from the
    // summary, ends the activity locally.
    if (terminal?.memberStatus == "finished") {
        message.requestId?.let(this::cancelChapterRequest)
        clearChapterActivity(eventCode)
        return true
    }
    if (message.type == "game_session_detail") {
        val detail = response.detail?.takeIf { it.activity?.eventCode == eventCode }
        if (detail == null) {
            message.requestId?.let { failChapterRequest(it, "invalid_detail", "") }
            return true
        }
        message.requestId?.let(this::cancelChapterRequest)
        val state = chapterActivities
        val now = System.currentTimeMillis()
        val wirtableDetails = state.details
        val incomingActivity = detail.activity ?: return true
        val key = incomingActivity.eventCode.takeIf { it.isNotBlank() } ?: return true
        // Older revisions never overwrite a newer stored detail
        if (incomingActivity.revision < wirtableDetails[key]?.activity?.revision ?: Long.MIN_VALUE) {
            return true
        }
        wirtableDetails[key] = detail
        state.receivedAt[key] = now
        state.failures.remove(key)
        // Once chapters can be entered, the countdown refresh entry for the event is dropped.
        if (incomingActivity.canEnterChapters) {
            state.countdownRefreshes.remove(key)
        }
        return true
    }

    // A summary only updates an already stored detail, and only when its revision is not older; it
    // never creates a detail.
    response.activity
        ?.takeIf { it.eventCode == eventCode }
        ?.let { summary ->
            val array = chapterActivities.details
            array[summary.eventCode]
                ?.takeIf { summary.revision >= (it.activity?.revision ?: Long.MIN_VALUE) }
                ?.let { detail ->
                    array[summary.eventCode] = detail.copy(activity = summary)
                }
        }
    if (pending == null ) return true
    // `add` returns false for an id that was already acknowledged, so a duplicate acknowledgement
    // does not run the cleanup again.
    val duplicateCheck = chapterActivities.acknowledged.add(message.requestId!!)
    if (duplicateCheck ) {
        when (pending.action) {
            "leave", "finish", "end" -> {
                cancelChapterRequest(message.requestId!!)
                clearChapterActivity(eventCode)
            }
            else -> cancelChapterRequest(message.requestId!!)
        }
    }
    return true
}

internal fun PlanetViewModel.requestChapterDetail(eventCode: String) {
    val normalized = eventCode.trim().takeIf(String::isNotEmpty) ?: return
    // An explicit request reopens an event that was closed, so its responses are accepted again.
    chapterActivities.closedEventCodes.remove(normalized)
    // A detail request already in flight for this event suppresses a second one.
    if (chapterActivities.loading.containsKey(normalized)) return
    chapterActivities.failures.remove(normalized)
    sendChapterTracked(
        "game_session_detail",
        normalized,
        buildChapterParams(normalized),
        null,
    )
}

internal fun PlanetViewModel.sendChapterTracked(
    type: String,
    eventCode: String,
    params: Map<String, String>,
    action: String?,
): String {
    // The returned id is also returned when the send fails, by which time it has already been
    // failed and removed.
    val requestId = UUID.randomUUID().toString()
    chapterActivities.pending[requestId] =
        ChapterActivityState.Pending(type, eventCode, action)
    // Each event holds one loading id and one command id; a new request of the same kind replaces
    // the stored id.
    if (type == "game_session_detail") {
        chapterActivities.loading[eventCode] = requestId
    } else {
        chapterActivities.commands[eventCode] = requestId
    }
    val websocket = EltaTecApplication.webSocketClient
    // When the send fails, the failure path runs at once and no timeout is armed.
    if (!websocket.send(type, false, requestId, params)) {
        failChapterRequest(
            requestId,
            "network_unavailable",
            "",
        )
        return requestId
    }
    val connectionId = websocket.connectionId
    // The timeout only applies while the same connection is still open
    chapterRequestTimeouts[requestId] = viewModelScope.launch {
        delay(32000L)
        if (connectionId == EltaTecApplication.webSocketClient.connectionId) {
            failChapterRequest(
                requestId,
                "timeout",
                "",
            )
        }
    }
    return requestId
}

/** The chapters of the activity [eventCode] are asked for. */
internal fun PlanetViewModel.loadChapterActivities(eventCode: String) = requestChapterDetail(eventCode)
