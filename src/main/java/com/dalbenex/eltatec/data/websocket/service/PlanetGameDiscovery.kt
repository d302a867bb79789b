/*
 * Tracks one outstanding planet content-list request and the current map viewport, and publishes
 * game markers from a matching response. A caller registers a request with setPendingRequest and
 * keeps updateViewport in step with the map. It then feeds responses to receive, which drops stale
 * ones, validates the map scope and filters the items into the markers flow. Every method is
 * synchronized on the instance, so the request and viewport fields change together.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.ContentListRequest
import com.dalbenex.eltatec.data.model.websocket.ContentViewport
import com.dalbenex.eltatec.data.model.websocket.PlanetGameListResponse
import com.dalbenex.eltatec.data.model.websocket.PlanetGameMarker
import com.dalbenex.eltatec.utils.H3Location
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlanetGameDiscovery {
    private val environment = "production"
    private var pendingRequest: ContentListRequest? = null
    private var viewport: ContentViewport? = null
    private var viewportH3Cell: String? = null
    private val mutableMarkers = MutableStateFlow<List<PlanetGameMarker>>(emptyList())

    val markers: StateFlow<List<PlanetGameMarker>> = mutableMarkers.asStateFlow()

    @Synchronized
    fun setPendingRequest(request: ContentListRequest) {
        // An invalid request is ignored, and any earlier pending request stays in place.
        if (!request.isValidPlanetRequest) return
        pendingRequest = request
    }

    @Synchronized
    fun clearPendingRequest(requestId: String) {
        // Clears only on an id match, so a late clear for an older request cannot drop a newer
        // one.
        if (pendingRequest?.requestId == requestId) {
            pendingRequest = null
        }
    }

    @Synchronized
    fun updateViewport(viewport: ContentViewport?, h3Cell: String?) {
        this.viewport = viewport
        // Stored in resolution-15 form so receive can compare it against the request's cell
        // converted the same way.
        viewportH3Cell = H3Location.asResolution15Cell(h3Cell)
    }

    @Synchronized
    fun clear(clearMarkers: Boolean) {
        pendingRequest = null
        viewport = null
        viewportH3Cell = null
        if (clearMarkers) {
            mutableMarkers.value = emptyList()
        }
    }

    @Synchronized
    fun receive(response: PlanetGameListResponse) {
        val request = pendingRequest ?: return
        if (response.requestId != request.requestId) return
        // If the viewport or cell has moved on, the method returns before clearing, so the request
        // stays pending.
        if (request.viewport != viewport ||
            H3Location.asResolution15Cell(request.h3Cell) != viewportH3Cell
        ) return
        // Cleared before the ok and scope checks, so a failed or rejected response still uses up
        // the request.
        pendingRequest = null

        if (!response.ok) return
        // A response with a null environment is accepted.
        if (response.environment != null && response.environment != environment) return
        val mapScope = response.mapScope ?: return
        val items = response.items ?: return
        if (!mapScope.isValid()) return
        // Every scope cell has to be at the resolution the scope declares.
        if (!mapScope.cells.all { H3Location.getResolution(it) == mapScope.resolution }) return
        // Scope cells that cannot be converted to resolution 15 are dropped.
        val card80Cells = mapScope.cells
            .mapNotNull { H3Location.asResolution15Cell(it) }
            .toSet()

        val requestAddress = request.h3Cell
        if (requestAddress != null) {
            // A cell request requires the scope to be exactly that one cell.
            if (card80Cells != setOf(H3Location.asResolution15Cell(requestAddress))) return
        } else {
            val requestViewport = request.viewport ?: return
            // Example: west 160 and east -140 average to 10. Because west is greater than east,
            // 180 is added to give 190, which wraps to -170.
            var centerLongitude = (requestViewport.west + requestViewport.east) / 2.0
            // A viewport whose west edge lies east of its east edge crosses the antimeridian.
            if (requestViewport.west > requestViewport.east) centerLongitude += 180.0
            if (centerLongitude > 180.0) centerLongitude -= 360.0
            val center = H3Location.toCellAddress(
                (requestViewport.north + requestViewport.south) / 2.0,
                centerLongitude,
                mapScope.resolution
            )
            if (center !in card80Cells) return
        }

        // Replaces the whole list with valid markers that lie under some scope cell, keeping the
        // first marker for each gameId and sorting by gameId.
        mutableMarkers.value = items.asSequence()
            .filter { marker ->
                marker.gameId.isNotBlank() &&
                    marker.coordSystem == "WGS84" &&
                    H3Location.normalizeCell(marker.h3DisplayCell) != null &&
                    card80Cells.any { cardCell -> H3Location.isParentOf(cardCell, marker.h3DisplayCell) }
            }
            .distinctBy { it.gameId }
            .sortedBy { it.gameId }
            .toList()
    }
}

// A planet request targets exactly one of a valid viewport or an H3 cell.
val ContentListRequest.isValidPlanetRequest: Boolean
    get() = surface == "planet" &&
        sign == 0 &&
        status == 0 &&
        userCode == null &&
        channelCode == null &&
        cursor == null &&
        (viewport?.isValid == true) != (H3Location.asResolution15Cell(h3Cell) != null)
