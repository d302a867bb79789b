package com.eltatec.ui.component.main.screen

/**
 * Packs [rectangles] onto pages of [grid].
 *
 * Rectangles are ordered by area desc → height desc → width desc → [SquarePackingRectangle.index] asc.
 * Each one goes onto the page with the least free space that still has room for it, at its first
 * free top-left position; if no page has room, a new page is opened.
 *
 * @param onStep called once per rectangle before it is placed.
 * @return one [SquarePackingPlacement] list per page, in page order.
 */
fun packSquareRectangles(
    rectangles: List<SquarePackingRectangle>,
    grid: SquarePackingGrid,
    onStep: () -> Unit,
): List<List<SquarePackingPlacement>> {
    // occupied is row-major, so cell (r, c) is at r * columns + c; free counts the unset cells.
    data class Page(
        val occupied: BooleanArray,
        var free: Int,
        val cells: MutableList<SquarePackingPlacement>,
    )

    val pages = mutableListOf<Page>()

    val rects = rectangles.sortedWith(
        compareByDescending<SquarePackingRectangle> { it.area }
            .thenByDescending { it.height }
            .thenByDescending { it.width }
            .thenBy { it.index },
    )

    for (rect in rects) {
        onStep()
        // Zero-sized rectangles, or rectangles larger than the grid, throw
        // IllegalArgumentException, so a fresh page always has room.
        require(rect.width in 1..grid.columns && rect.height in 1..grid.rows)

        var bestPage = -1
        var bestRow = 0
        var bestCol = 0

        pages.forEachIndexed pageScan@{ pageIndex, page ->
            if (page.free < rect.area) return@pageScan
            // Only pages strictly tighter than the current best are scanned, so on a tie the
            // earlier page wins.
            if (bestPage >= 0 && pages[bestPage].free <= page.free) return@pageScan

            var onPageRow = -1
            var onPageCol = -1
            // A row-major scan makes the first fit the topmost, then leftmost, position.
            outer@ for (row in 0..grid.rows - rect.height) {
                for (col in 0..grid.columns - rect.width) {
                    val fits = (row until row + rect.height).all { r ->
                        (col until col + rect.width).none { c -> page.occupied[r * grid.columns + c] }
                    }
                    if (fits) {
                        onPageRow = row
                        onPageCol = col
                        break@outer
                    }
                }
            }
            if (onPageRow >= 0) {
                bestPage = pageIndex
                bestRow = onPageRow
                bestCol = onPageCol
            }
        }

        // Example on a 2x2 grid: a 2x2 rectangle fills page 0, then a 1x1 finds no room and opens
        // page 1 at (0, 0).
        if (bestPage < 0) {
            pages += Page(
                occupied = BooleanArray(grid.rows * grid.columns),
                free = grid.rows * grid.columns,
                cells = mutableListOf(),
            )
            bestPage = pages.lastIndex
        }

        val page = pages[bestPage]
        for (r in bestRow until bestRow + rect.height) {
            for (c in bestCol until bestCol + rect.width) {
                page.occupied[r * grid.columns + c] = true
            }
        }
        page.free -= rect.area
        page.cells += SquarePackingPlacement(rect, bestCol, bestRow)
    }

    return pages.map { it.cells.toList() }
}

/**
 * Finds the index of the first [candidates] list that contains a string from [rawUuids].
 * Scans the groups of [rawUuids] from [startTargetIdx] to the end, then from [startTargetIdx] - 1
 * back down to index 0. Returns 0 if nothing matches or [startTargetIdx] is out of range.
 */
fun findContainingListIndex(
    rawUuids: ArrayList<List<String>>,
    startTargetIdx: Int,
    candidates: ArrayList<List<String>>,
): Int {
    if (rawUuids.isNotEmpty() && startTargetIdx in rawUuids.indices) {
        // With 4 groups and startTargetIdx 2, the scan order is 2, 3, 1, 0.
        val orderedGroups = rawUuids.drop(startTargetIdx) + rawUuids.take(startTargetIdx).asReversed()
        for (group in orderedGroups) {
            for (uuid in group) {
                val containingListIdx = candidates.indexOfFirst { it.contains(uuid) }
                if (containingListIdx >= 0) return containingListIdx
            }
        }
    }
    // A miss returns the same 0 as a match in the first candidate list.
    return 0
}
