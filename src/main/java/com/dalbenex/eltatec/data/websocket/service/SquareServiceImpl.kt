/*
 * Turns square-feed operations into calls on the shared content service and the application-wide
 * websocket client. A list load builds a ContentListKey to find stored paging state, then asks the
 * content service for a page. Channel updates and deletions go straight out as named websocket
 * events. Item removal first resolves an item id to its content code through the content service
 * store.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.eltatec.ui.component.main.screen.getMeasuredSize
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.data.model.websocket.DeleteChannelRequest
import com.dalbenex.eltatec.data.model.websocket.SquareContentQuery
import com.dalbenex.eltatec.data.model.websocket.supportsCursorPagination
import com.dalbenex.eltatec.data.model.websocket.UpdateChannelInterestScoreRequest
import com.dalbenex.eltatec.data.model.websocket.UpdateChannelRequest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SquareServiceImpl @Inject constructor(
    private val contentService: UnifiedContentService
) : SquareService {
    override fun observeMessages() = observeSocketMessages(EltaTecApplication.webSocketClient, contentService)

    /**
     * The key mirrors the request but maps a null relationState to an empty string, so the key
     * never holds null for it.
     */
    override fun loadContents(query: SquareContentQuery, useCursor: Boolean) {
        val key = ContentListKey(
            surface = "square", channelCode = query.channelCode,
            sign = query.sign, status = query.status,
            relationState = query.relationState.orEmpty(), servingSize = query.servingSize
        )
        // Paging on needs a stored next cursor; without one there is nothing more to load.
        val cursor = if (useCursor && query.supportsCursorPagination()) {
            val nextCursor = contentService.getListState(key)?.response?.nextCursor
            if (nextCursor == null) return
            nextCursor
        } else {
            null
        }
        // requestFriendApplyAll is true only when a relation state is given and null otherwise.
        // The count is clamped, so 0 becomes 1 and 250 becomes 100. appendMode follows useCursor.
        contentService.requestContentList(
            surface = "square", channelCode = query.channelCode,
            sign = query.sign, status = query.status, servingSize = query.servingSize,
            relationState = query.relationState,
            requestFriendApplyAll = if (query.relationState != null) true else null,
            limit = query.count.coerceIn(1, 100), cursor = cursor, appendMode = useCursor
        )
    }

    /**
     * Returns false without sending anything when the store has no item for itemId. Otherwise it
     * returns what editContent reports for that item's content code at the current measured size.
     */
    override fun removeItem(itemId: Int): Boolean {
        val code = contentService.store.getItemById(itemId)?.contentCode
        return code?.let { contentService.editContent(it, getMeasuredSize()) } ?: false
    }

    /**
     * Of the events sent here, only this one asks the client to retry.
     */
    override fun updateInterest(channelCode: String, interestScore: Double): Boolean {
        return EltaTecApplication.webSocketClient.sendEvent(
            UpdateChannelInterestScoreRequest(channelCode, interestScore),
            "update_channel_interest_score",
            retry = true
        )
    }

    override fun deleteContent(channelId: Int): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        DeleteChannelRequest(channelId),
        "delete_channel",
        false
    )

    override fun updateChannel(request: UpdateChannelRequest): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        request,
        "update_channel",
        false
    )

    override fun getChannelList() { EltaTecApplication.webSocketClient.getChannelList() }
}
