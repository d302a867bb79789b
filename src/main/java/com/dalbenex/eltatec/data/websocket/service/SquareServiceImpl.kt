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
    override fun observeMessages() = EltaTecApplication.webSocketClient.observeSocketMessages(contentService)

    override fun requestContent(query: SquareContentQuery, useCursor: Boolean) {
        val key = ContentListKey(
            namespace = "square", ownerNeverlandCode = query.channelCode,
            photoSort = query.sign, videoSort = query.status,
            videoPublishTypes = query.relationState.orEmpty(), count = query.servingSize
        )
        // Paging on needs a stored next cursor; without one there is nothing more to load.
        val cursor = if (useCursor && query.supportsCursorPagination()) {
            val nextCursor = contentService.getListState(key)?.response?.nextCursor
            if (nextCursor == null) return
            nextCursor
        } else {
            null
        }
        contentService.requestContentList(
            namespace = "square", ownerNeverlandCode = query.channelCode,
            photoSort = query.sign, videoSort = query.status, count = query.servingSize,
            videoPublishTypes = query.relationState,
            includeAllVideoPublishTypes = if (query.relationState != null) true else null,
            sendCount = query.count.coerceIn(1, 100), sendCursor = cursor, resetList = useCursor
        )
    }

    override fun removeItem(itemId: Int): Boolean {
        val code = contentService.contentStore.findItem(itemId)?.contentCode
        return code?.let { contentService.editContent(it, size = getMeasuredSize()) } ?: false
    }

    override fun updateLocation(channelCode: String, interestScore: Double): Boolean {
        return EltaTecApplication.webSocketClient.sendEvent(
            UpdateChannelInterestScoreRequest(channelCode, interestScore),
            "update_channel_interest_score",
            addSpecLocation = true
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
