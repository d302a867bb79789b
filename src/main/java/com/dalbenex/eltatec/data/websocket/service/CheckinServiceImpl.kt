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
     * The check-in code is passed as the planet code, with content type 1.
     */
    override fun submitCheckinCode(checkinCode: String): Boolean {
        return unifiedContentService.addPlus(contentType = 1, planetCode = checkinCode)
    }
    
    override fun queryPlanetContent(planetCode: String, tag: String?) {
        unifiedContentService.requestContentList(
            queryScope = "planet",
            tag = tag,
            planetCode = planetCode,
            maxContent = 100,
        )
    }
    
    override fun sendContentLocation(cell: String, note: String?): Boolean {
        // A cell that cannot be normalized returns false here, and nothing is sent.
        val normalizedCell = H3Location.instance.normalizeCell(cell) ?: return false
        val note = note?.takeIf { it.isNotBlank() }
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentLocationRequest(normalizedCell, measurements = getMeasuredSize()),
            "content_edit",
            false
        )
    }
    
    /**
     * Same planet scope and 100-item cap as queryPlanetContent, but filtered by review mode 2 and
     * filter 1 instead of a tag.
     */
    override fun getUserDraftCheckinList() {
        unifiedContentService.requestContentList(
            queryScope = "planet",
            reviewMode = 2,
            filterBy = 1,
            maxContent = 100,
        )
    }
}
