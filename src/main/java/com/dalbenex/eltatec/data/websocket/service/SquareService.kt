/*
 * Declares the square content operations: observe a content message flow, load contents with or
 * without a cursor, change items, interest, content and channels, and request the channel list.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.SquareContentQuery
import com.dalbenex.eltatec.data.model.websocket.UpdateChannelRequest
import kotlinx.coroutines.flow.Flow

interface SquareService {

    fun observeMessages(): Flow<ContentMessage>

    fun loadContents(query: SquareContentQuery, useCursor: Boolean)

    fun removeItem(itemId: Int): Boolean

    fun updateInterest(channelCode: String, interestScore: Double): Boolean

    fun deleteContent(contentId: Int): Boolean

    fun updateChannel(request: UpdateChannelRequest): Boolean

    fun getChannelList()
}
