/*
 * Builds series numbering, connector lines and routes from the points currently visible on the
 * map, and can narrow that result to the series a layout shows. buildPresentation produces the
 * result for a viewport, and filterForLayout can then trim it. Filtering matches the series code
 * carried both as a connector's id and as a route's seriesCode.
 */
package com.eltatec.ui.component.main.screen

import com.mapbox.geojson.Point
import com.dalbenex.eltatec.data.model.websocket.ContentSeries

/** 시리즈 커넥터, contentCode별 마커 번호, 시리즈 경로. */
data class PlanetSeriesPresentation(
    val connectors: List<SeriesConnectorLayerController.Connector>,
    val pinNumbers: Map<String, Int>,
    val routes: List<PlanetSeriesRoute>,
) {
    /**
     * Empty presentation with no connectors, numbers or routes.
     */
    constructor() : this(emptyList(), emptyMap(), emptyList())

    fun filterForLayout(layout: PlanetPostLayout): PlanetSeriesPresentation {
        // A null routeSeriesCodes means no restriction, so the same instance is returned
        // unchanged.
        val visibleRouteCodes = layout.routeSeriesCodes ?: return this
        val visibleRoutes = routes.filter { it.seriesCode in visibleRouteCodes }
        // Pin numbers survive only for content codes that belong to a kept route.
        val visibleContentCodes = visibleRoutes.flatMapTo(mutableSetOf()) { it.members }
        return PlanetSeriesPresentation(
            connectors = connectors.filter { it.id in visibleRouteCodes },
            pinNumbers = pinNumbers.filterKeys(visibleContentCodes::contains),
            routes = visibleRoutes,
        )
    }
}

/**
 * 현재 viewport에서 실제 표시된 member만으로 시리즈 presentation을 만든다.
 *
 * 번호/커넥터의 기준은 항상 visibleCoordinates다. 좌표가 없거나 유효하지 않은 member는 건너뛰고,
 * 남은 member를 sequence 순서대로 1부터 번호 매긴다.
 */
fun buildPresentation(
    visibleCoordinates: Map<String, Point>,
    metadataLookup: (String) -> String?,
    seriesLookup: (String) -> ContentSeries? = { null },
): PlanetSeriesPresentation {
    val visibleCodes = visibleCoordinates.keys
    // Each visible code is looked up separately, so one series can be found several times, and
    // associateBy keeps one entry per series code. A series with fewer than two members in total
    // is dropped before any coordinates are checked. Sorting makes the output lists follow
    // series-code order.
    val activeSeriesByCode = visibleCodes.mapNotNull(seriesLookup)
        .filter { it.members.size >= 2 }
        .associateBy { it.seriesCode }
        .toSortedMap()

    val numbers = mutableMapOf<String, Int>()
    val routes = mutableListOf<PlanetSeriesRoute>()
    val lines = mutableListOf<SeriesConnectorLayerController.Connector>()

    activeSeriesByCode.forEach { (seriesCode, series) ->
        val visibleMembers = series.members
            .sortedBy { it.sequence }
            .distinctBy { it.content.contentCode }
            .mapNotNull { member ->
                val contentCode = member.content.contentCode
                // Members are ordered by sequence, and a repeated content code keeps its
                // lowest-sequence entry. A member stays only if it is visible and has safe
                // coordinates.
                visibleCoordinates[contentCode]
                    ?.takeIf(Point::hasSafeCoordinates)
                    ?.let { contentCode to it }
            }

        // Fewer than two usable points cannot form a connector, so the series gets no numbers,
        // route or line.
        if (visibleMembers.size < 2) return@forEach

        // Numbers count visible members only: if sequences 1, 2 and 3 exist but 2 is off-screen,
        // the others become 1 and 2. A code in two series takes the number from the later series
        // code.
        visibleMembers.forEachIndexed { index, (contentCode, _) ->
            numbers[contentCode] = index + 1
        }
        routes += PlanetSeriesRoute(
            seriesCode = seriesCode,
            members = visibleMembers.map { it.first },
        )
        // Each sticker flag records whether metadataLookup returns a value for that point's
        // content code.
        lines += SeriesConnectorLayerController.Connector(
            id = seriesCode,
            coordinates = visibleMembers.map { it.second },
            stickers = visibleMembers.map { (code, _) -> metadataLookup(code) != null },
        )
    }
    return PlanetSeriesPresentation(lines, numbers, routes)
}

/**
 * Rejects NaN and infinite values as well as longitudes outside ±180 and latitudes outside ±90.
 */
private fun Point.hasSafeCoordinates(): Boolean =
    longitude().isFinite() &&
        latitude().isFinite() &&
        longitude() in -180.0..180.0 &&
        latitude() in -90.0..90.0
