package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.data.model.websocket.PagingContentResponse
import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse
import com.dalbenex.eltatec.data.model.websocket.GridContentItemResponse
import com.dalbenex.eltatec.data.model.websocket.toSquareProjection
import com.dalbenex.eltatec.data.websocket.service.SquarePackingSource
import com.dalbenex.eltatec.data.websocket.service.UnifiedContentStore
import kotlin.math.ceil

/**
 * Packs the content codes of one content list ([key]) into pages of the visible grid, and keeps
 * the page the reader is on. Every new packing is a new [presentationRevision]; page positions
 * given for an older revision are ignored.
 */
class SquarePackingCoordinator(val scrollWorkGate: SquareScrollWorkGate) {

    /** One packed page: each content code with the cell it is placed at, and with its measured (natural) height in dp. */
    class Page(val id: String, val columns: Int, val rows: Int, val cells: List<Pair<String, SquarePackingPlacement>>, val heights: Map<String, Float>)

    var pages by mutableStateOf<List<Page>>(emptyList())
        private set
    var key by mutableStateOf<ContentListKey?>(null)
        private set
    /** The generation of the packing source the pages were packed from. */
    var generation by mutableStateOf<Long?>(null)
        private set
    var presentationRevision by mutableLongStateOf(0L)
        private set
    var currentPage by mutableIntStateOf(0)
        private set
    /** Called just before new pages are published, so cards in flight can lay out again. */
    var willRelayout: (() -> Unit)? = null
    val feedLoadGate = SquareFeedLoadGate()
    /** True while pages already shown are packed again. */
    val rebuilding = mutableStateOf(false)
    /** A line about the last packing, for the debug log. */
    var lastMetrics: String? = null
        private set

    private var preparing by mutableStateOf(false)
    private var packedBatchIds: List<Long> = emptyList()
    private var packedKeys: List<SquareMeasurementKey> = emptyList()
    private val measuredHeights = HashMap<SquareMeasurementKey, Float>()

    fun isPreparing(): Boolean = preparing

    /** True when [source] holds codes these pages were not packed from. */
    fun needsRepack(source: SquarePackingSource?): Boolean =
        source != null && (source.generation != generation || source.batches.map { it.id } != packedBatchIds)

    fun isPreparingFor(source: SquarePackingSource?): Boolean = needsRepack(source)

    fun rememberPage(page: Int, revision: Long) {
        if (revision == presentationRevision) currentPage = page
    }

    fun selectPageById(revision: Long, pageId: String?) {
        if (revision != presentationRevision) return
        val index = pages.indexOfFirst { it.id == pageId }
        if (index >= 0) currentPage = index
    }

    /** Every packed page, each with the cells whose content the store still holds. */
    fun displayedPages(store: UnifiedContentStore): List<PagingSquareResponse> =
        pages.map { page ->
            PagingContentResponse(
                gridContentList = page.cells.mapNotNull { (code, cell) ->
                    store.getResolvedItem(code)?.let {
                        GridContentItemResponse(
                            squareContent = it,
                            gridPosition = listOf(cell.column, cell.row),
                            gridSize = listOf(cell.rectangle.width, cell.rectangle.height),
                            height = page.heights[code] ?: 0f,
                        )
                    }
                },
                pageGridRatio = listOf(page.columns, page.rows),
            ).toSquareProjection(store::getOrAssignId).copy(localPageId = page.id)
        }

    /** The pages the feed shows: the displayed ones that still have content. */
    fun presentPages(store: UnifiedContentStore): List<PagingSquareResponse> =
        displayedPages(store).filter { it.gridContentList.isNotEmpty() }

    /** Drops the cells whose content left the store; the revision and page stay. */
    fun syncPagesWithStore(store: UnifiedContentStore) {
        val kept = pages.map { page -> Page(page.id, page.columns, page.rows, page.cells.filter { store.getResolvedItem(it.first) != null }, page.heights) }
        if (kept.zip(pages).any { (a, b) -> a.cells.size != b.cells.size }) pages = kept
    }

    /**
     * Packs [source] for [listKey] in [environment]: each item takes half the grid's columns and
     * as many rows as its measured height needs. [awaitPreparation] is awaited before each
     * measuring run, [measure] gives the heights (dp) of a prefix of its inputs, and the pages are
     * published once [awaitReady] returns.
     */
    suspend fun prepare(
        listKey: ContentListKey,
        source: SquarePackingSource?,
        environment: SquarePackingEnvironment,
        store: UnifiedContentStore,
        awaitPreparation: suspend () -> Unit,
        awaitReady: suspend () -> Unit,
        measure: suspend (List<SquareMeasurementInput>) -> List<Float>,
    ) {
        if (source == null || !environment.usable) return
        val grid = SquarePackingGrid.createFitting(
            environment.width,
            environment.height,
            environment.minimumGroups,
            environment.rowPitch,
            squareGridSeam,
        )
        val items = source.retainedCodes.mapNotNull { store.getResolvedItem(it) }
        val columns = (grid.columns / 2).coerceAtLeast(1)
        val cellWidth = (environment.width - squareGridSeam * (grid.columns - 1)) / grid.columns
        val cellHeight = (environment.height - squareGridSeam * (grid.rows - 1)) / grid.rows
        val itemWidth = cellWidth * columns + squareGridSeam * (columns - 1)
        val keys = items.map { measurementKey(it, itemWidth, environment) }
        // An item whose text or layout changed is measured and packed again.
        if (listKey == key && !needsRepack(source) && keys == packedKeys) return
        val started = System.nanoTime()
        preparing = true
        rebuilding.value = pages.isNotEmpty()
        try {
            val pending = items.indices.filter { keys[it] !in measuredHeights }
            var done = 0
            while (done < pending.size) {
                awaitPreparation()
                val run = measure(pending.drop(done).map { SquareMeasurementInput(items[it], itemWidth) })
                run.forEachIndexed { offset, height -> measuredHeights[keys[pending[done + offset]]] = height }
                done += run.size
            }
            val heights = items.indices.map { measuredHeights[keys[it]] ?: cellHeight }
            val rectangles = items.indices.map { index ->
                val rows = ceil((heights[index] + squareGridSeam) / (cellHeight + squareGridSeam)).toInt().coerceIn(1, grid.rows)
                SquarePackingRectangle(index, columns, rows)
            }
            val packed = packSquareRectangles(rectangles, grid) {}
            awaitReady()
            willRelayout?.invoke()
            val revision = presentationRevision + 1
            pages = packed.mapIndexed { pageIndex, placements ->
                Page(
                    "${source.generation}-$revision-$pageIndex",
                    grid.columns,
                    grid.rows,
                    placements.sortedWith(compareBy({ it.row }, { it.column })).map { items[it.rectangle.index].contentCode to it },
                    placements.associate { items[it.rectangle.index].contentCode to heights[it.rectangle.index] },
                )
            }
            // Another list starts at its first page; the same list keeps the reader's page.
            if (listKey != key) currentPage = 0
            currentPage = currentPage.coerceIn(0, (pages.size - 1).coerceAtLeast(0))
            key = listKey
            generation = source.generation
            packedBatchIds = source.batches.map { it.id }
            packedKeys = keys
            presentationRevision = revision
            // New pages allow the next page request.
            feedLoadGate.loadEnabled = true
            lastMetrics = "items=${items.size} measured=${pending.size} pages=${pages.size} " +
                "grid=${grid.columns}x${grid.rows} millis=${(System.nanoTime() - started) / 1_000_000}"
        } finally {
            preparing = false
            rebuilding.value = false
        }
    }

    private fun measurementKey(item: ContentItem, width: Float, environment: SquarePackingEnvironment) =
        SquareMeasurementKey(
            item.contentCode,
            item.dynamicLayout,
            item.textContent,
            item.nickname,
            width,
            environment.density,
            environment.fontScale,
            environment.locale,
            environment.rightToLeft,
            environment.day,
            environment.timeZone,
            item.contentTime,
            item.h3Cell,
        )
}
