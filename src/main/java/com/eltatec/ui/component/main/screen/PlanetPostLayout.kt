/*
 * Computes which Planet posts, series packs and expanded series are shown for one camera zoom and
 * selection. build first turns each series route into one tier-1 marker and each remaining post
 * into a tier-0 marker. A series is packed into a single footprint when its span is under 112, and
 * otherwise expanded into one footprint per member. Markers are then placed on a spatial grid in
 * comparator order, and any marker whose footprints come too close to ones already placed is
 * dropped, though the selected marker is always kept. Surviving packed series become packs with an
 * opening zoom, and their non-representative members are hidden from the visible codes.
 */
package com.eltatec.ui.component.main.screen

import com.mapbox.geojson.Point
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.pow

/**
 * Planet 표현의 단일 결과 — 사용자가 보는 모든 마커/팩/연결의 표현.
 */
data class PlanetPostLayout(
    /** 화면에 표시할 게시물 코드(살아남은 마커의 게시물 중 팩에 가려지지 않은 것). */
    val visibleCodes: Set<String>? = null,
    /** 접힌(PACKED) 연작 팩. 대표 게시물 코드 -> Pack. */
    val packs: Map<String, Pack> = emptyMap(),
    /** 화면에 남은 연작 중 펼쳐진(EXPANDED) 연작 코드. */
    val routeSeriesCodes: Set<String>? = null,
) {

    /**
     * memberCount counts only route members found among the posts; opening is null when no zoom
     * could be derived.
     */
    data class Pack(val memberCount: Int, val opening: Opening?)

    /**
     * The midpoint of the pack members' bounding box, and the zoom at which their spread reaches
     * 112.
     */
    data class Opening(val center: Point, val zoom: Double)

    companion object {

        /**
         * 입력(게시물·연작·카메라 줌·선택 상태)만으로 화면 표시 결과를 계산한다.
         */
        fun build(
            posts: List<PlanetPostCandidate>,
            routes: List<PlanetSeriesRoute>,
            zoom: Double,
            selectedCode: String?,
            packedDiameter: Double,
            mapper: (String) -> Double,
        ): PlanetPostLayout {
            // When codes repeat, the last post with that code wins.
            val postByCode = posts.associateBy { it.code }
            val markers = mutableListOf<PlanetMarkerDeclutter.Marker>()
            // Maps each post code to the id of the marker that holds it: "series-<seriesCode>" for
            // series members and the code itself for standalone posts. A post listed in several
            // routes keeps the id of the last route.
            val seriesByCode = LinkedHashMap<String, String>()
            val formByCode = LinkedHashMap<String, PlanetSeriesForm>()
            for (route in routes) {
                val members = route.members
                    .mapNotNull { postByCode[it] }
                // Routes with no member found among the posts get no marker and are skipped again
                // in the second pass.
                val representative = members.firstOrNull() ?: continue
                val seriesId = "series-${route.seriesCode}"
                val coords = members.map { it.coordinate }
                val extent = PlanetSeriesForm.spanPt(coords, zoom)
                // For example, an extent of 150 expands the series and an extent of 90 packs it.
                var form = if (extent >= 112.0) PlanetSeriesForm.EXPANDED else PlanetSeriesForm.PACKED
                // 선택된 멤버가 있는 연작은 접지 않고 펼친다.
                if (form == PlanetSeriesForm.PACKED && members.any { it.code == selectedCode }) form = PlanetSeriesForm.EXPANDED
                formByCode[route.seriesCode] = form
                // This is filled before the standalone loop, so series members never get a marker
                // of their own.
                for (member in members) seriesByCode[member.code] = seriesId
                val footprints = when (form) {
                    PlanetSeriesForm.PACKED -> listOf(
                        PlanetMarkerDeclutter.Footprint(representative.coordinate, packedDiameter),
                    )
                    PlanetSeriesForm.EXPANDED -> listOf(
                        PlanetMarkerDeclutter.Footprint(representative.coordinate, representative.diameter),
                    ) + members.drop(1).map {
                        PlanetMarkerDeclutter.Footprint(it.coordinate, mapper(it.code))
                    }
                }
                markers += PlanetMarkerDeclutter.Marker(
                    id = seriesId,
                    footprints = footprints,
                    tier = 1,
                    date = members.mapNotNull { it.date }.maxOrNull(),
                )
            }
            for (post in posts) {
                if (seriesByCode.containsKey(post.code)) continue
                seriesByCode[post.code] = post.code
                markers += PlanetMarkerDeclutter.Marker(
                    id = post.code,
                    footprints = listOf(
                        PlanetMarkerDeclutter.Footprint(post.coordinate, post.diameter),
                    ),
                    tier = 0,
                    date = post.date,
                )
            }
            val selectedId = selectedCode?.let { seriesByCode[it] }

            // 우선순위 순으로 배치하며, 먼저 놓인 마커와 겹치는 마커는 버린다.
            val sorted = markers.sortedWith(PlanetMarkerComparator())
            // This is the world width in pixels at this zoom; for example, zoom 2 gives 2048.
            val mapSize = 512.0 * 2.0.pow(zoom)
            val footprints = markers.flatMap { it.footprints }
            // A collision needs a distance below r1 + r2 + 4, which is at most the largest
            // diameter + 4. Any colliding pair therefore lies in the same or an adjacent cell, so
            // a 3x3 scan is enough.
            val cellSize = (footprints.maxOfOrNull { it.diameter } ?: 0.0) + 4.0
            val survivedIds: MutableSet<String> = if (cellSize <= 0) {
                markers.map { it.id }.toMutableSet()
            } else {
                val grid = PlanetMarkerDeclutter.SpatialGrid(cellSize)
                val survived = mutableSetOf<String>()
                // A marker survives only if none of its footprints collides. Its footprints are
                // inserted only afterwards, so they never collide with each other.
                markerLoop@ for (marker in sorted) {
                    val placedList = marker.footprints.map {
                        PlanetMarkerDeclutter.Placed(
                            PlanetMarkerDeclutter.projectToWorld(it.coordinate, mapSize),
                            it.diameter / 2,
                        )
                    }
                    val cells = grid.cells
                    // 주변 3x3 셀의 이미 놓인 표식과 (반지름 합 + 4) 이내면 충돌로 본다.
                    for (placed in placedList) {
                        val (cellX, cellY) = grid.cellIndex(placed.point)
                        for (dx in -1..1) {
                            for (dy in -1..1) {
                                // 셀 좌표 (x, y)를 하나의 Long 키로 묶는다.
                                val neighbours = cells[((cellY + dy).toLong() and 0xffffffffL) or ((cellX + dx).toLong() shl 32)]
                                    ?: emptyList()
                                for (other in neighbours) {
                                    val minDistance = placed.radius + other.radius + 4.0
                                    val deltaX = placed.point.first - other.point.first
                                    val deltaY = placed.point.second - other.point.second
                                    if (deltaY * deltaY + deltaX * deltaX < minDistance * minDistance) continue@markerLoop
                                }
                            }
                        }
                    }
                    for (placed in placedList) {
                        val (cellX, cellY) = grid.cellIndex(placed.point)
                        // This must pack the key exactly as the lookup does. Masking Y keeps a
                        // negative index from sign-extending over X, so (3, -2) becomes
                        // 0x00000003FFFFFFFE.
                        val key = (cellY.toLong() and 0xffffffffL) or (cellX.toLong() shl 32)
                        cells.getOrPut(key) { ArrayList() }.add(placed)
                    }
                    survived += marker.id
                }
                survived
            }
            // The selected post's marker is shown even if it lost a collision.
            selectedId?.let { survivedIds += it }

            val packs = LinkedHashMap<String, Pack>()
            val coveredByPack = LinkedHashSet<String>()
            // 펼쳐진 채 살아남은 연작 코드(PACKED 연작은 제외).
            val expandedRouteSeries = LinkedHashSet<String>()
            for (route in routes) {
                // The forms are reused from the first pass, so the selection override still holds
                // here.
                if ("series-${route.seriesCode}" !in survivedIds) continue
                val members = route.members.mapNotNull { postByCode[it] }
                val representative = members.firstOrNull() ?: continue
                if (formByCode[route.seriesCode] != PlanetSeriesForm.PACKED) {
                    expandedRouteSeries += route.seriesCode
                    continue
                }
                // The pack is keyed by the representative (the first member found), which stays
                // visible and stands for the others.
                val code = representative.code
                val postCoords = members.map { it.coordinate }
                val packExtentPt = PlanetSeriesForm.spanPt(postCoords, 0.0)
                // 팩의 나열 폭이 112pt에 닿는 줌을 펼침 레벨로 쓴다(22 초과면 없음).
                val applyZoom = if (packExtentPt <= 0) null else log2(112.0 / packExtentPt).takeIf { it <= 22 }?.let { max(it, 0.0) }
                // For example, a zoom-0 extent of 14 gives log2(8) = 3. An extent above 112 gives
                // a negative value, which is clamped to 0, and a zero extent gives no opening.
                val opening = applyZoom?.let {
                    Opening(
                        center = Point.fromLngLat(
                            (postCoords.map { c -> c.longitude() }.max() + postCoords.map { c -> c.longitude() }.min()) / 2,
                            (postCoords.map { c -> c.latitude() }.max() + postCoords.map { c -> c.latitude() }.min()) / 2,
                        ),
                        zoom = it,
                    )
                }
                packs[code] = Pack(memberCount = members.size, opening = opening)
                // Members other than the representative are hidden behind the pack.
                coveredByPack += members.drop(1).map { it.code }
            }

            // 살아남은 마커에 속하고 팩에 가려지지 않은 게시물만 표시한다.
            val visibleCodes = posts
                .filter { seriesByCode[it.code]?.let(survivedIds::contains) == true }
                .filterNot { it.code in coveredByPack }
                .map { it.code }
                .toSet()
            // The third set holds series codes, not "series-" marker ids.
            return PlanetPostLayout(visibleCodes, packs, expandedRouteSeries)
        }
    }
}
