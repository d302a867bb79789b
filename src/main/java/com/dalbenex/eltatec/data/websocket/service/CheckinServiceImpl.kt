/*
 * Implements check-in actions mostly by delegating to UnifiedContentService, but sends the
 * location event straight through the application's shared WebSocket client. Planet queries and
 * draft listings both request the "planet" surface with a limit of 100. They differ only in
 * filters: a channel tag and H3 cell for queries, and sign 2 with status 1 for drafts. List
 * requests return nothing to the caller.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.ContentLocationRequest
import com.eltatec.ui.component.main.screen.getMeasuredSize
import com.dalbenex.eltatec.utils.H3Location
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CheckinServiceImpl @Inject constructor(
    private val unifiedContentService: UnifiedContentService,
) : CheckinService {
    
    /**
     * The check-in code is passed as the content code, with an amount of 1.
     */
    override fun submitCheckinCode(checkinCode: String): Boolean {
        return unifiedContentService.addPlus(amount = 1, contentCode = checkinCode)
    }
    
    /**
     * The planet code is passed as the H3 cell, and the optional tag is passed as the channel
     * code, so a null tag is forwarded unchanged.
     */
    override fun queryPlanetContent(planetCode: String, tag: String?) {
        unifiedContentService.requestContentList(
            surface = "planet",
            channelCode = tag,
            h3Cell = planetCode,
            limit = 100,
        )
    }
    
    override fun sendContentLocation(cell: String, note: String?): Boolean {
        // If H3Location cannot normalize the input, it yields null, and the method returns false
        // without sending anything.
        val normalizedCell = H3Location.normalizeCell(cell) ?: return false
        val note = note?.takeIf { it.isNotBlank() }
        // Sends a content_edit event with the normalized cell and the current measured size as the
        // resolution ratio, and returns the client's Boolean result.
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentLocationRequest(normalizedCell, resolutionRatio = getMeasuredSize()),
            "content_edit",
            false
        )
    }
    
    override fun getUserDraftCheckinList() {
        unifiedContentService.requestContentList(
            surface = "planet",
            sign = 2,
            status = 1,
            limit = 100,
        )
    }
}
