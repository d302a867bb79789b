/*
 * Keeps the shared content store and the view model's screen state in step with content mutation
 * replies that arrive as decoded websocket events. handleUnifiedContentEvent decodes each reply by
 * event type, settles the pending bookkeeping (freeze labels, moderation approvals and callbacks,
 * delete callbacks, pending plus entries), and then shows feedback or updates the store under its
 * lock. A successful delete runs into resetUnifiedContent, which starts a new service state,
 * empties the store, optionally puts back the items of bare square lists, clears thread and review
 * state, and re-requests the lists and content the current screen needs.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.lifecycle.viewModelScope
import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.ContentCodeMutationResponse
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.data.model.websocket.ContentMutationResponse
import com.dalbenex.eltatec.data.model.websocket.ContentPlusResult
import com.dalbenex.eltatec.data.model.websocket.ContentReplyAcknowledgeResult
import com.dalbenex.eltatec.data.model.websocket.ContentSeenFreezeResult
import com.dalbenex.eltatec.data.model.websocket.Event
import com.dalbenex.eltatec.data.websocket.service.contentPlusMapper
import com.dalbenex.eltatec.data.websocket.service.DecodedWebSocketEvent
import com.dalbenex.eltatec.data.websocket.service.isBareSquareKey
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.VideoPlaybackCoordinator
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Rebuilds the shared content store after a change. The items of bare square lists survive when
 * retainVisibleSquares is set, and every list is requested again.
 */
fun MainViewModel.resetUnifiedContent(
    triggeringContentCode: String?,
    retainVisibleSquares: Boolean = false,
    requestedRefKey: String? = null
) {
    val store = unifiedContentService.store
    // The retained keys are read before any reset call runs. When retainVisibleSquares is false,
    // the set is empty and no items are carried over.
    val retainedSquareChannelCodes = if (retainVisibleSquares) {
        store.lists.value.keys
            .filter(ContentListKey::isBareSquareKey)
            .toSet()
    } else {
        emptySet()
    }
    // The new generation comes first: the store's reset makes the planet ask for its map at once,
    // and a reply counted under the old generation would be dropped.
    unifiedContentService.resetState()
    // Keep only the items of the retained lists; the store keeps no list through a reset, so every
    // list key is invalidated and asked for again.
    val invalidatedListKeys = synchronized(store) {
        // Both key sets are joined into one set, so a key found in lists and in packingSources is
        // requested only once.
        val previousListKeys = store.lists.value.keys + store.packingSources.value.keys
        // Each retained list gives up both its squareContent and its contentList items. They are
        // put back through upsertItem in the same synchronized block, so no other writer locking
        // the store sees it between resetStore and the reinsert.
        val retainedItems = store.lists.value.filterKeys { it in retainedSquareChannelCodes }.values
            .flatMap { it.response.squareContent + it.response.contentList }
        store.resetStore()
        retainedItems.forEach(store::upsertItem)
        previousListKeys
    }
    // Records whether a thread request was still in flight at the moment of the reset.
    threadRequests.swapPending = threadRequests.inFlight != null
    contentThreadSelection = ContentSelection()
    reviewRequestId = null
    reviewRequestFailed = false
    val currentDestination = destinationStack.lastOrNull()
    val unreadRefMapRefreshRequired = currentDestination == NavigationDestination.UnreadComments
    // UnreadComments maps to the square pending key with no user; ReviewAuthor maps to the same
    // key narrowed to that author's userCode; any other screen gets no direct review request.
    val currentPendingReviewKey = when {
        unreadRefMapRefreshRequired -> ContentListKey(
            surface = "square",
            relationState = "pending",
        )
        currentDestination is NavigationDestination.ReviewAuthor -> ContentListKey(
            surface = "square",
            userCode = currentDestination.userCode,
            relationState = "pending",
        )
        else -> null
    }
    // A blank userCode goes to requestReviewList as null. This key is left out of the bulk refresh
    // below, so it is requested only once.
    currentPendingReviewKey?.let { key -> requestReviewList("pending", null, key.userCode.takeIf { it.isNotBlank() }, true) }
    (destinationStack.lastOrNull() as? NavigationDestination.Comments)
        ?.contentCode
        ?.takeIf { it != triggeringContentCode }
        ?.let(unifiedContentService::getContent)
    // Content equal to triggeringContentCode is skipped both for the open comments screen and for
    // the thread. For example, after a delete the deleted content is not fetched again.
    threadContentCode
        ?.takeIf { it != triggeringContentCode }
        ?.let { getThreadContent(it) }
    // Keys for the requestedRefKey channel, the pending review key already requested above, and
    // any key scoped by viewport, h3 cell or parent content are not re-requested here. Every other
    // key is asked for again from the start: limit 100, appendMode false.
    invalidatedListKeys
        .filter { key ->
            key.channelCode != requestedRefKey &&
                key != currentPendingReviewKey &&
                key.viewport == null &&
                key.h3Cell.isNullOrBlank() &&
                key.parentContentCode.isNullOrBlank()
        }
        .forEach { key ->
            unifiedContentService.requestContentList(
                surface = key.surface,
                startTime = key.startTime,
                channelCode = key.channelCode,
                userCode = key.userCode,
                sign = key.sign,
                status = key.status,
                servingSize = key.servingSize,
                relationState = key.relationState,
                limit = 100,
                appendMode = false
            )
        }
}

/**
 * Dispatches one decoded mutation reply on eventType. Types not listed below only reach the
 * pending-request clearing step.
 */
fun MainViewModel.handleUnifiedContentEvent(
    message: DecodedWebSocketEvent,
    eventType: String
) {
    // Every event except content_delete clears the store's pending requests, including event types
    // the when block does not handle.
    if (eventType != "content_delete") {
        unifiedContentService.store.clearPendingRequests()
    }
    when (eventType) {
        "content_seen_freeze" -> {
            // The anonymous TypeToken subclass keeps the full generic type, so Gson can decode the
            // nested result class.
            val response = Event<ContentMutationResponse<ContentSeenFreezeResult>>(
                message.type,
                message.decodePayload<ContentMutationResponse<ContentSeenFreezeResult>>(object : TypeToken<ContentMutationResponse<ContentSeenFreezeResult>>() {}.type),
                message.requestId
            ).payload
            val result = response.result
            if (response.success && result != null) {
                val contentCode = result.contentCode
                // A reply for a content code with no pending label ends handling here, with no
                // toast.
                pendingUnifiedFreezeLabels.remove(contentCode) ?: return
                val context = EltaTecApplication.context
                val now = Instant.now()
                val resumeAt = result.resumeAt.trim()
                // The server sends Shanghai local time, with an ISO offset timestamp as fallback.
                val resumeInstant = runCatching {
                    LocalDateTime.parse(resumeAt, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        .atZone(ZoneId.of("Asia/Shanghai"))
                        .toInstant()
                }.getOrNull() ?: runCatching { OffsetDateTime.parse(resumeAt).toInstant() }.getOrNull()
                // A resume time already in the past gives a negative count, which falls into the
                // under-60 branch and shows the "soon" text.
                val secondsUntilResume = resumeInstant?.let { Duration.between(now, it).seconds }
                val toast = when {
                    secondsUntilResume == null -> context.getString(R.string.content_seen_feedback_freeze_unknown)
                    secondsUntilResume < 60L -> context.getString(R.string.content_seen_feedback_freeze_soon)
                    else -> {
                        // Round to the nearest day or hour; 24 rounded hours are shown as one day.
                        val (pluralRes, amount) = when {
                            // Days round half up on the remainder. For example, 90000 s leaves
                            // 3600 below 43200 and gives 1 day, while 129600 s leaves exactly
                            // 43200 and gives 2 days.
                            secondsUntilResume >= 86400L ->
                                R.plurals.duration_days to secondsUntilResume / 86400 + (if (secondsUntilResume % 86400 >= 43200L) 1 else 0)
                            secondsUntilResume >= 3600L -> {
                                // For example, 5400 s gives 1 hour plus 1 for a 1800 remainder, so
                                // 2 hours. 84600 s gives 23 + 1 = 24, which is then shown as one
                                // day.
                                val hours = secondsUntilResume / 3600 + (if (secondsUntilResume % 3600 >= 1800L) 1 else 0)
                                if (hours >= 24L) {
                                    R.plurals.duration_days to 1L
                                } else {
                                    R.plurals.duration_hours to hours
                                }
                            }
                            else -> R.plurals.duration_minutes to secondsUntilResume.coerceAtLeast(0L) / 60
                        }
                        // Clamps the count so the Long-to-Int conversion for the plural lookup
                        // cannot wrap.
                        val count = amount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                        context.getString(
                            R.string.content_seen_feedback_freeze_toast,
                            context.resources.getQuantityString(pluralRes, count, count)
                        )
                    }
                }
                showProtocolMessage(toast)
            } else {
                playInterfaceSound(InterfaceSoundCue.Error)
                // A failed freeze clears every pending label, not only the one for this reply.
                pendingUnifiedFreezeLabels.clear()
                if (response.message.isBlank()) {
                    showMessage(R.string.mail_error_sending, null)
                } else {
                    showMessage(response.message, null, 2000L)
                }
            }
        }

        "content_reply_acknowledge" -> {
            // If decoding fails, the response is null. It is then reported as not acknowledged,
            // with an empty message and a null content code.
            val response = runCatching {
                Event<ContentMutationResponse<ContentReplyAcknowledgeResult>>(
                    message.type,
                    message.decodePayload<ContentMutationResponse<ContentReplyAcknowledgeResult>>(object : TypeToken<ContentMutationResponse<ContentReplyAcknowledgeResult>>() {}.type),
                    message.requestId
                ).payload
            }.getOrNull()
            val acknowledged = response?.success == true &&
                response.result?.acknowledged == true
            onReplyAcknowledged(
                response?.message.orEmpty(),
                response?.result?.contentCode,
                acknowledged
            )
        }

        "content_plus_add" -> {
            val response = Event<ContentMutationResponse<ContentPlusResult>>(
                message.type,
                message.decodePayload<ContentMutationResponse<ContentPlusResult>>(object : TypeToken<ContentMutationResponse<ContentPlusResult>>() {}.type),
                message.requestId
            ).payload
            // The pending plus entry is removed before the success check, so it is cleared on
            // failure as well.
            unifiedContentService.removePendingPlus(
                message.requestId,
                response.result?.contentCode
            )
            if (!response.success) {
                playInterfaceSound(InterfaceSoundCue.Error)
                showMessage(response.message, null, 2000L)
                return
            }
            // A successful reply without a result ends silently.
            val plusResult = response.result ?: return
            val store = unifiedContentService.store
            val changedContentCode = plusResult.contentCode
            val mutate = contentPlusMapper(plusResult)
            // The read and write of the item happen under the store lock. A hidden item is not
            // brought back, and an item the store cannot resolve is left alone.
            synchronized(store) {
                if (!store.isHidden(changedContentCode)) {
                    val item = store.getResolvedItem(changedContentCode) ?: return
                    store.upsertItem(mutate(item))
                }
            }
        }

        "content_relation_moderate" -> {
            val response = Event<ContentCodeMutationResponse>(
                message.type,
                message.decodePayload<ContentCodeMutationResponse>(object : TypeToken<ContentCodeMutationResponse>() {}.type),
                message.requestId
            ).payload
            // If the reply has no relationId and failed, the first pending moderation key is
            // settled in its place. A successful reply without a relationId settles nothing.
            val relationId = response.relationId ?: if (!response.success) {
                pendingUnifiedModerationCallbacks.keys.firstOrNull()
            } else {
                null
            }
            // The approval flag is taken out before the callbacks run. Each callback for the
            // relation receives the success flag.
            val approved = relationId?.let(pendingUnifiedModerationApprovals::remove)
            relationId?.let { key ->
                pendingUnifiedModerationCallbacks.remove(key)?.forEach { callback ->
                    callback(response.success)
                }
            }
            if (!response.success) {
                playInterfaceSound(InterfaceSoundCue.Error)
                if (response.message.isBlank()) {
                    showMessage(R.string.mail_error_sending, null)
                } else {
                    showMessage(response.message, null, 2000L)
                }
                return
            }
            val openCommentsContentCode = (destinationStack.lastOrNull() as? NavigationDestination.Comments)
                ?.contentCode
            openCommentsContentCode?.let(unifiedContentService::getContent)
            // A sound plays only when an approval flag was recorded: Check for an approval, Delete
            // for a rejection.
            approved?.let { didApprove ->
                playInterfaceSound(
                    if (didApprove) {
                        InterfaceSoundCue.Check
                    } else {
                        InterfaceSoundCue.Delete
                    }
                )
            }
        }

        "content_delete" -> {
            val response = Event<ContentCodeMutationResponse>(
                message.type,
                message.decodePayload<ContentCodeMutationResponse>(object : TypeToken<ContentCodeMutationResponse>() {}.type),
                message.requestId
            ).payload
            // A blank content code on a failed reply falls back to the first pending delete key.
            // On a successful reply, a blank code ends handling.
            val contentCode = response.contentCode.takeIf { it.isNotBlank() } ?: if (!response.success) {
                pendingUnifiedDeleteCallbacks.keys.firstOrNull()
            } else {
                null
            }
            contentCode ?: return
            val callbacks = pendingUnifiedDeleteCallbacks.remove(contentCode).orEmpty()
            // A reply with no callbacks is dropped if it failed, or if it succeeded but the item
            // is already hidden. A successful reply with no callbacks for an item that is still
            // visible is still applied, only without the sound and message.
            val alreadyFinishedSibling = (!response.success && callbacks.isEmpty()) ||
                (response.success && callbacks.isEmpty() && unifiedContentService.store.isHidden(contentCode))
            if (alreadyFinishedSibling) {
                return
            }
            if (response.success) {
                // The projection id is read before hideItem and passed to the cache removal.
                val seenCount = unifiedContentService.projectionIdForContentCode(contentCode)
                unifiedContentService.fetchUserInfo()
                unifiedContentService.store.hideItem(contentCode)
                // The cache write is launched in viewModelScope and runs after this handler
                // returns.
                businessDataCache.launchWrite(viewModelScope) { removeUnifiedContentFromMemory(it, seenCount) }
                VideoPlaybackCoordinator.setActiveUrl("")
                deleteContentState(contentCode)
                // removeAll is true only when this content was loading; only then are the video
                // scan state and the loading indicator torn down.
                if (loadingContentCodes.removeAll { it == contentCode }) {
                    clearVideoScanCallback()
                    clearVideoScanFilter()
                    hideLoading()
                }
                // Passing the deleted code stops the reset from fetching it again, while visible
                // square items are kept.
                resetUnifiedContent(
                    triggeringContentCode = contentCode,
                    retainVisibleSquares = true
                )
                // Feedback is shown only when a local caller registered callbacks for this delete.
                if (callbacks.isNotEmpty()) {
                    playInterfaceSound(InterfaceSoundCue.Delete)
                    showMessage(R.string.content_success, null)
                }
            } else {
                playInterfaceSound(InterfaceSoundCue.Error)
                if (response.message.isBlank()) {
                    showMessage(R.string.delete_die_error, null)
                } else {
                    showMessage(response.message, null, 2000L)
                }
            }
            // Callbacks run last, after all store and UI updates, and receive the success flag.
            callbacks.forEach { callback ->
                callback(response.success)
            }
        }
    }
}

fun playInterfaceSound(cue: InterfaceSoundCue) {
    // Every cue plays through the application context, so it does not depend on a live screen.
    SemanticInterfaceSounds.play(EltaTecApplication.context, cue)
}
