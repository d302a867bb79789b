/*
 * Routes decoded square WebSocket events into MainViewModel state. handleSquareEvent dispatches on
 * the event key to handlers for single content, interactions, threads and the user's own channel
 * list. Each handler decodes the payload with payloadAs, drops whatever pruneHiddenItem rejects
 * and upserts the rest into the unified content store before it updates selection, error or
 * opened-content state. applySquareContentList handles square list responses on its own path: it
 * settles the pending review request and asks for more channel pages while few items are retained,
 * at most once per cursor.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.websocket.ContentInteractResponse
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.ContentListResponse
import com.dalbenex.eltatec.data.model.websocket.ContentResponse
import com.dalbenex.eltatec.data.model.websocket.ContentThreadResponse
import com.dalbenex.eltatec.data.model.websocket.Event
import com.dalbenex.eltatec.data.model.websocket.HomeNotificationsRequest
import com.dalbenex.eltatec.data.websocket.service.ContentListApplyResult
import com.dalbenex.eltatec.data.websocket.service.DecodedWebSocketEvent
import com.dalbenex.eltatec.data.websocket.service.SquarePackingSource
import com.dalbenex.eltatec.utils.LogUtil
import java.lang.reflect.Type

// Decodes the event payload into T using the Gson type of T.
@Suppress("UNCHECKED_CAST")
private inline fun <reified T> DecodedWebSocketEvent.payloadAs(): T {
    // The anonymous TypeToken subclass captures the reified T with its generic arguments, such as
    // List<Channel>, so the decoder gets the full type.
    val payloadType: Type = object : TypeToken<T>() {}.type
    // Decoding errors are not caught here; handleSquareEvent catches them, and handleContentThread
    // turns them into a null response.
    return Event(type, decodePayload<T>(payloadType), requestId).payload as T
}

private fun handleContentThread(model: MainViewModel, event: DecodedWebSocketEvent) {
    val response = runCatching { event.payloadAs<ContentThreadResponse>() }.getOrNull()
    val completedRequest = model.threadRequests.claimRequest(response?.thread?.current?.contentCode)
    // The first component of the claimed request is the expected content code. The second, when
    // non-null, is handed to clearThreadRequest.
    completedRequest?.let { (expectedCode) ->
        run {
            // Only a reply for the thread now shown changes loading, selection or error state; a
            // stale reply just has its request cleared.
            if (expectedCode != null && expectedCode == model.threadContentCode) {
                model.threadLoading = false
                val thread = response?.thread
                if (response?.success == true && thread != null) {
                    val current = model.unifiedContentService.store.pruneHiddenItem(thread.current)
                    if (current == null) {
                        model.requestMissingContent(thread.current.contentCode)
                        return@run
                    }
                    // Hidden parents are dropped one by one, so the selection can list fewer
                    // parents than the server sent.
                    val parents = thread.parents.mapNotNull { model.unifiedContentService.store.pruneHiddenItem(it.content) }
                    (listOf(current) + parents).forEach(model.unifiedContentService.store::upsertItem)
                    model.contentThreadSelection = ContentSelection(
                        contentCode = current.contentCode,
                        parentCodes = parents.map(ContentItem::contentCode),
                    )
                    model.threadError = null
                } else {
                    model.threadError = response?.message?.takeIf(String::isNotBlank)
                        ?: EltaTecApplication.context.getString(R.string.network_internal_error)
                }
            }
        }
        completedRequest.second?.let(model::clearThreadRequest)
    }
}

internal fun MainViewModel.applySquareContentList(
    incoming: ContentListResponse,
) {
    // A response is accepted when it names the square surface itself or when the store resolves
    // its key to the square surface.
    if (incoming.surface != "square" &&
        unifiedContentService.store.resolveListKey(incoming)?.surface != "square"
    ) return
    // The review key is resolved before applying, so a full snapshot that lacks the review request
    // id can still be matched by key.
    val expectedReviewRequestKey = reviewRequestId?.let {
        unifiedContentService.store.resolveListKey(ContentListResponse(requestId = it))
    }
    val applyResult = unifiedContentService.applyContentList(incoming)
    val applied = applyResult.result == ContentListApplyResult.APPLIED_REPLACE ||
        applyResult.result == ContentListApplyResult.APPLIED_APPEND
    // && binds tighter than ||: either the request id matches, or an applied full snapshot landed
    // on the expected review key.
    if (incoming.requestId != null && incoming.requestId == reviewRequestId ||
        incoming.fullSnapshot && applied && expectedReviewRequestKey != null &&
        applyResult.key == expectedReviewRequestKey
    ) {
        reviewRequestId = null
        // The review counts as failed if the server reported failure or the store did not apply
        // the list.
        reviewRequestFailed = !incoming.success || !applied
    }
    if (!applied) return
    val key = applyResult.key ?: return
    val current = unifiedContentService.getListState(key)?.response ?: return
    if (applyResult.result == ContentListApplyResult.APPLIED_REPLACE) {
        // A replace restarts paging, so cursors tried before may be requested again.
        channelFillCursors.remove(key)
    }
    if (key.channelCode.isNotBlank() && key.channelCode == openedChannel.channelCode) {
        openedChannel = current.channel ?: openedChannel
        openedChannelOwner = current.sysUser ?: openedChannelOwner
    }
    if (key.channelCode.isNotBlank()) {
        // With no packing source for the key, the retained count is zero.
        val retainedCodes = (unifiedContentService.store.packingSources.value[key] as SquarePackingSource?)
            ?.retainedCodes
            .orEmpty()
        // With 12 retained codes and an untried next cursor, one fill request is sent. If the same
        // cursor comes back, add returns false and no request repeats.
        if (retainedCodes.size < 20) {
            current.nextCursor?.let { cursor ->
                val attempted = channelFillCursors.getOrPut(key) { mutableSetOf() }
                if (attempted.add(cursor)) {
                    requestChannelFill(key.channelCode, true)
                }
            }
        }
    }
}

fun MainViewModel.handleSquareEvent(message: DecodedWebSocketEvent, eventKeyOverride: String?) {
    try {
        // An override routes the message under another key. Unknown keys are ignored.
        when (eventKeyOverride ?: message.type) {
            "get_content" -> handleContentResponse(this, message)
            "get_content_interact" -> handleContentInteractResponse(this, message)
            "get_content_thread" -> handleContentThread(this, message)
            "get_channel_list" -> {
                // The whole own-channel list is replaced. Then the open own channel is refreshed
                // from it when its code is present.
                selfChannelListAll = message.payloadAs<List<Channel>>()
                // One's own channel page (its ribbon and edit sheet) follows the channel as the server stored it.
                selfChannelListAll.firstOrNull { it.channelCode == secondChannel.channelCode }?.let { secondChannel = it }
            }
        }
    } catch (e: Exception) {
        // Decode or handler failures are logged and swallowed; state already assigned before the
        // failure stays.
        LogUtil.e(MainViewModel::class.java.simpleName, e.message)
    }
}

private fun handleContentResponse(model: MainViewModel, event: DecodedWebSocketEvent) {
    val resp = event.payloadAs<ContentResponse>()
    // Content is kept only when the response succeeded and the item survives pruning.
    val content = resp.content
        ?.takeIf { resp.success }
        ?.let(model.unifiedContentService.store::pruneHiddenItem)
    if (content != null) {
        model.unifiedContentService.store.upsertItem(content)
        model.unifiedContentService.store.insertSquareCommentBatch(content)
        // A pending home-notification open is honored only on the connection recorded with it.
        model.pendingHomeContentOpen?.takeIf {
                it.code == content.contentCode &&
                    it.connectionId == EltaTecApplication.webSocketClient.connectionId
            }
            ?.let {
                model.resetHomeNotificationState()
                // The notification is dismissed only when opening succeeded and the pending entry
                // asked for dismissal.
                if (model.applyOpenedContent(content) && it.dismiss) {
                    EltaTecApplication.webSocketClient.sendEvent(
                        HomeNotificationsRequest("dismiss", it.id),
                        "home_notifications",
                        false,
                    )
                }
            }
    }
    // The pending code is cleared before opening, so this open happens once per matching reply.
    if (content != null && model.pendingUnifiedContentOpenCode == content.contentCode) {
        model.pendingUnifiedContentOpenCode = null
        model.applyOpenedContent(content)
        return
    }
    // The server message is logged when the response failed or its content was pruned.
    if (!resp.success || content == null) {
        LogUtil.e(MainViewModel::class.java.simpleName, resp.message)
    }
}

private fun handleContentInteractResponse(model: MainViewModel, event: DecodedWebSocketEvent) {
    val response = event.payloadAs<ContentInteractResponse>()
    if (!response.success) {
        // A blank server message falls back to the generic network error string.
        response.message.ifBlank { null }?.let(model::showError) ?: model.showErrorRes(R.string.network_internal_error)
        return
    }
    // A successful response without interaction data changes nothing.
    val interact = response.interact ?: return
    val current = model.unifiedContentService.store.pruneHiddenItem(interact.current) ?: run {
        model.showErrorRes(R.string.network_internal_error)
        return
    }
    val parents = interact.parents.mapNotNull { model.unifiedContentService.store.pruneHiddenItem(it.content) }
    val children = interact.children.mapNotNull { model.unifiedContentService.store.pruneHiddenItem(it.content) }
    (listOf(current) + parents + children).forEach(model.unifiedContentService.store::upsertItem)
    // Surviving children become the selection's comment codes, in server order.
    model.applyContentSelection(
        ContentSelection(
            contentCode = current.contentCode,
            parentCodes = parents.map(ContentItem::contentCode),
            commentCodes = children.map(ContentItem::contentCode),
        )
    )
}
