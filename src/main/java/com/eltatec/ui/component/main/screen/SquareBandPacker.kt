/*
 * Plans pages as stacks of horizontal bands on a grid of columns and rows. Each band takes a run
 * of one to four consecutive items and lays it out as side-by-side columns of stacked members.
 * planPage recurses over the state (next item, rows already used) and keeps results in a HashMap.
 * Column plans and band plans sit in the PlanCache maps under packed long keys, where
 * PlanCache.None records a combination already found impossible. buildBand asks buildUnitPlan for
 * each column's width and row split, hands out the grid's remaining columns, and prices every
 * member with itemCost. Items with an aspect are held within a quarter of it, while items without
 * one trade missing rows against spare rows.
 */
package com.eltatec.ui.component.main.screen

import androidx.collection.MutableLongObjectMap
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

object SquareBandPacker {

    /**
     * index goes into the 12-bit fields of the cache keys as index + 1, so keys only stay distinct
     * while index + 1 is below 4096.
     */
    data class Item(
        val index: Int,
        val kind: Kind,
        val previous: Previous?,
        val sharpWidth: Double?,
        val interest: Double,
    )

    sealed interface Kind {
        /**
         * samples are (columns, height) points; kindHeight sorts them by columns before reading
         * them.
         */
        data class Flexible(val samples: ArrayList<Sample>, val media: List<Double>) : Kind
        /**
         * aspect is width over height; kindHeight divides a width by it, clamping it at 0.01 so a
         * zero or negative aspect cannot divide by zero.
         */
        data class Rigid(val aspect: Double) : Kind
    }

    data class Previous(val page: Int, val x: Double, val y: Double)

    data class Sample(val columns: Int, val height: Double)

    /**
     * aspect null marks a flexible item. needRows is indexed by column count: itemCost reads
     * needRows[columns] and buildBand reads needRows[6], so it must cover every width up to the
     * grid's column count. singleRows is the row range allowed when the item has a column to
     * itself; null rejects such arrangements.
     */
    class Prepared(
        val item: Item,
        val aspect: Double?,
        val idealAspect: Double,
        val shapeWeight: Double,
        val idealColumns: Int?,
        val needRows: IntArray,
        val singleRows: IntRange?,
    ) {
        /**
         * prominence lowers an item's cost by 8 times prominence times its share of the grid area.
         * When an item gets fewer rows than it needs, it is rejected if its height over width is
         * at most cutRatio.
         */
        var prominence: Double = 0.0
        var cutRatio: Double = 1.0
    }

    /**
     * members are offsets into the current run, consecutive and stacked top to bottom.
     */
    class BandColumn(val members: List<Int>)

    /**
     * memberRows runs parallel to unit.members.
     */
    class PlacedUnit(val unit: BandColumn, val width: Int, val memberRows: List<Int>)

    /**
     * items counts the members of all columns; cost is the sum of their itemCost values at the
     * final widths.
     */
    class Band(val items: Int, val rows: Int, val units: List<PlacedUnit>, val cost: Double)

    /**
     * cost already includes band costs, rewards and the empty-row charge for the rest of the page.
     */
    class PagePlan(val bands: List<Band>, val cost: Double)

    class PlanCache {
        companion object

        /**
         * Stored in place of a failed build, so a later lookup returns None rather than null and
         * the build is not retried.
         */
        object None

        /**
         * plans holds UnitPlan or None under the row-and-members key, and bands holds Band or None
         * under the band key.
         */
        val plans = MutableLongObjectMap<Any>()
        val bands = MutableLongObjectMap<Any>()
    }

    /**
     * unitWidth and unitHeight give the size of one cell, and seam is the gap between adjacent
     * cells.
     */
    data class Metrics(val unitWidth: Double, val unitHeight: Double, val seam: Double)

    /**
     * When fixed is true, buildBand's widening loop may grow the width. When fixed is false,
     * widths come from scaling idealWidth to the grid. memberRows maps a width to the rows of each
     * member.
     */
    class UnitPlan(
        val width: Int,
        val fixed: Boolean,
        val idealWidth: Double,
        val memberRows: (Int) -> List<Int>,
    )

    /**
     * Each call adds a constant step to seed and then mixes the new value with xor-shifts and
     * multiplications, so equal seeds produce equal sequences.
     */
    class SeededGenerator {
        var seed = 0L

        fun nextLong(): Long {
            var z = seed + -7046029254386353131L
            seed = z
            z = (z xor (z ushr 30)) * -4658895280553007687L
            z = (z xor (z ushr 27)) * -7723592293110705685L
            return z xor (z ushr 31)
        }

        companion object {
            // upper and lower 64 bits of x * y; the upper word is exact while x fits in 32 unsigned bits
            fun multiplyHigh(x: Long, y: Long): Pair<Long, Long> {
                // Multiplies x by each 32-bit half of y separately so no partial product loses its
                // upper bits; the low word is just the wrapping 64-bit product.
                val high = ((y ushr 32) * x + (((y and 0xFFFFFFFFL) * x) ushr 32)) ushr 32
                return Pair(high, y * x)
            }
        }
    }

    /**
     * Each item is ordered by the average of its member values, or by value(index) when it has
     * none, with ties broken by original position; for example, members [2.0, 4.0] sort under 3.0.
     */
    fun sortedIndices(
        ref: List<Prepared>,
        value: (Int) -> Double,
        members: (Prepared) -> List<Double>,
    ): ArrayList<Prepared> {
        return ref.indices.map { index ->
            val samples = members(ref[index])
            Pair(if (samples.isEmpty()) value(index) else samples.average(), index)
        }.sortedWith(compareBy({ it.first }, { it.second }))
            .mapTo(ArrayList()) { ref[it.second] }
    }

    fun previousOf(ref: List<Prepared>, index: Int): Previous? = ref[index].item.previous

    /**
     * Cells plus the seams between them; with unitWidth 10 and seam 2, 3 columns give 34, and 0
     * columns give 0.
     */
    fun widthOf(columns: Int, metrics: Metrics): Double {
        return columns * metrics.unitWidth + (columns - 1).coerceAtLeast(0) * metrics.seam
    }

    fun heightOf(rows: Int, metrics: Metrics): Double {
        return rows * metrics.unitHeight + (rows - 1).coerceAtLeast(0) * metrics.seam
    }

    // columns that an item of the given aspect spans at the given row count
    fun spanScale(aspect: Double, rows: Int, metrics: Metrics): Double {
        return (heightOf(rows, metrics) * aspect + metrics.seam) / (metrics.seam + metrics.unitWidth)
    }

    /**
     * Charges only for stretching past sharpWidth, as 16·ln(upscale)²; an upscale of 2 costs about
     * 7.69, and a missing or non-positive sharpWidth costs nothing.
     */
    fun sharpPenalty(prepared: Prepared, columns: Int, metrics: Metrics): Double {
        val width = prepared.item.sharpWidth
        if (width == null || width <= 0.0) return 0.0
        val upscale = widthOf(columns, metrics) / width
        if (upscale <= 1.0) return 0.0
        return 16.0 * ln(upscale).pow(2.0)
    }

    /**
     * A null target never equals first + row, so it yields false.
     */
    fun containsTarget(
        flag: Boolean,
        target: Int?,
        first: Int,
        rows: List<Int>,
    ): Boolean = flag && rows.any { first + it == target }

    /**
     * An item never matches itself, and an item without a previous page matches nothing.
     */
    fun sameLeadingPage(a: Prepared, b: Prepared): Boolean {
        if (a.item.index == b.item.index) return false
        val page = a.item.previous?.page ?: return false
        return b.item.previous?.page == page
    }

    /**
     * Rigid items are unbounded. For flexible ones this is the last needRows entry when the array
     * has more than six entries, else 0; a size of 10 returns needRows[9].
     */
    fun rowsLimit(prepared: Prepared): Int {
        if (prepared.aspect != null) return Int.MAX_VALUE
        val rows = prepared.needRows
        val tail = rows.takeLast((rows.size - 6).coerceAtLeast(0))
        return tail.lastOrNull() ?: 0
    }

    /**
     * Rigid kinds scale with width. Flexible kinds read the sorted samples: a single sample is
     * returned as is. Past the widest sample, the height is extrapolated from the last two samples
     * and never drops below the last height; for example, (6, 100) and (8, 140) at 10 columns give
     * 40 × 1 + 140 = 180.
     */
    fun kindHeight(kind: Kind, columns: Int, metrics: Metrics): Double {
        return when (kind) {
            is Kind.Rigid -> widthOf(columns, metrics) / kind.aspect.coerceAtLeast(0.01)
            is Kind.Flexible -> {
                val frames = kind.samples.sortedBy { it.columns }
                when {
                    frames.isEmpty() -> 0.0
                    frames.size == 1 -> frames[0].height
                    else -> {
                        var lower = frames[0]
                        var upper = frames[1]
                        var index = 0
                        // Stops at the first pair whose upper sample reaches the requested
                        // columns, or at the last pair.
                        while (index < frames.lastIndex) {
                            lower = frames[index]
                            index++
                            upper = frames[index]
                            if (columns <= upper.columns) break
                        }
                        // At or below the narrowest sample, the first two samples are used.
                        if (columns <= frames[0].columns) {
                            lower = frames[0]
                            upper = frames[1]
                        }
                        when {
                            columns == lower.columns -> lower.height
                            columns == upper.columns -> upper.height
                            columns > upper.columns -> {
                                val span = (upper.columns - lower.columns).toDouble()
                                if (span <= 0.0) {
                                    upper.height
                                } else {
                                    val t = (columns - upper.columns) / span
                                    max(upper.height, (upper.height - lower.height) * t + upper.height)
                                }
                            }
                            else -> max(lower.height, upper.height)
                        }
                    }
                }
            }
        }
    }

    fun sumNeedRows(unit: Int, ref: List<Prepared>): Long {
        // Summed as Long so that many large needs cannot overflow Int.
        return ref.sumOf { it.needRows[unit].toLong() }
    }

    // cost of one item at the given width and rows, or null when it cannot be placed so
    fun itemCost(prepared: Prepared, columns: Int, rows: Int, area: Double, metrics: Metrics): Double? {
        val need = if (prepared.aspect == null) prepared.needRows[columns] else rows
        val cost: Double? = if (rows < need && heightOf(rows, metrics) / widthOf(columns, metrics) <= prepared.cutRatio) {
            null
        } else {
            val ratio = widthOf(columns, metrics) / heightOf(min(rows, need), metrics)
            var shape = ln(ratio / prepared.idealAspect).pow(2.0) * prepared.shapeWeight
            val aspect = prepared.aspect
            if (aspect != null) {
                // A rigid item whose displayed ratio is more than 25% off its aspect cannot be
                // placed.
                if (abs(ratio - aspect) / aspect > 0.25) {
                    null
                } else {
                    // The shape cost is multiplied by exp(4 × excess), where excess is how far
                    // |ln(ratio/aspect)| goes past ln(1.125), in units of ln(1.125); up to that
                    // point the factor is 1.
                    val skew = exp(max(0.0, abs(ln(ratio / aspect)) / ln(1.125) - 1) * 4.0) * shape
                    // Penalizes cells covering under a sixth of the area, reaching 16 at zero
                    // area; on 96 cells, 6×2 covers 0.125, giving about 4.0.
                    val small = max(0.0, 1.0 / 6 - columns * rows / area) * 16.0 / (1.0 / 6)
                    sharpPenalty(prepared, columns, metrics) + (small + skew)
                }
            } else {
                // Spare rows cost 32 per share of the area. Missing rows cost 6 per fraction of
                // the need plus a flat 2; for example, need 5 at 4 rows costs 1.2 + 2 = 3.2.
                val overflow = max(0, rows - need) * columns / area
                val shortfall = max(0, need - rows).toDouble() / max(1, need)
                val idealColumns = prepared.idealColumns
                // Adds 16·ln(columns/idealColumns)² only when the item is wider than its
                // idealColumns.
                if (idealColumns != null && columns > idealColumns) {
                    shape += ln(columns.toDouble() / idealColumns).pow(2.0) * 16.0
                }
                sharpPenalty(prepared, columns, metrics) +
                    (6.0 * shortfall + (overflow * 32.0 + shape) + (if (shortfall > 0.0) 2.0 else 0.0))
            }
        }
        return cost?.let { it - prepared.prominence * 8.0 * (columns * rows) / area }
    }

    // cost of a whole column at a width, memoized by unit and width
    fun unitCost(
        costs: DoubleArray,
        stride: Int,
        units: ArrayList<UnitPlan>,
        columns: List<BandColumn>,
        items: List<Prepared>,
        area: Double,
        metrics: Metrics,
        unit: Int,
        width: Int,
    ): Double {
        // stride must exceed every width queried, or slots of adjacent units overlap. NaN marks a
        // slot not yet computed, and an infinite total means some member cannot be placed at that
        // width.
        val slot = unit * stride + width
        val cached = costs[slot]
        if (!cached.isNaN()) return cached
        val rows = units[unit].memberRows(width)
        var total = 0.0
        for ((index, member) in columns[unit].members.withIndex()) {
            val cost = itemCost(items[member], width, rows[index], area, metrics)
            if (cost == null) {
                total = Double.POSITIVE_INFINITY
                break
            }
            total += cost
        }
        costs[slot] = total
        return total
    }

    /**
     * need must not be empty, since spare rows are written to rows[lastIndex]. Every member gets
     * at least minRows. If the total is too small, rows are scaled down, floored, and the
     * remainder goes to the largest fractional parts; for example, need [6, 4], total 8, minRows 2
     * gives 4.8 and 3.2, then [5, 3].
     */
    fun shareRows(need: ArrayList<Int>, total: Int, minRows: Int): ArrayList<Int> {
        val rows = ArrayList<Int>(need.size)
        var sum = 0
        for (value in need) {
            val row = max(minRows, value)
            rows.add(row)
            sum += row
        }
        if (sum <= total) {
            // spare rows go to the last member
            rows[rows.lastIndex] = rows[rows.lastIndex] + total - sum
            return rows
        }
        val scaled = rows.map { it.toDouble() * total / sum }
        val shared = ArrayList(scaled.map { max(minRows, floor(it).toInt()) })
        var remainder = total - shared.sum()
        for (index in scaled.indices.sortedByDescending { scaled[it] - shared[it] }) {
            if (remainder <= 0) break
            shared[index] = shared[index] + 1
            remainder--
        }
        // Flooring at minRows can push the sum over total, so rows are taken back from the largest
        // member while it stays above minRows.
        while (remainder < 0) {
            val broad = shared.indices.maxByOrNull { shared[it] } ?: break
            if (shared[broad] <= minRows) break
            shared[broad] = shared[broad] - 1
            remainder++
        }
        return shared
    }

    fun planPage(
        memo: HashMap<Int, PagePlan?>,
        tick: () -> Unit,
        grid: SquarePackingGrid,
        lastPage: Boolean,
        items: List<Prepared>,
        metrics: Metrics,
        cache: PlanCache,
        start: Int,
        usedRows: Int,
    ): PagePlan? {
        // The memo key assumes usedRows stays below 1000. tick runs once per state not yet
        // memoized.
        val key = start * 1000 + usedRows
        if (memo.containsKey(key)) return memo[key]
        tick()
        val freeRows = grid.rows - usedRows
        // A full page ends at no cost. A part-filled page may stop here for 96 × the free share of
        // rows; for example, 3 of 12 rows free costs 24. An empty page starts with null, so it
        // must place at least one band.
        var best: PagePlan? = when {
            usedRows == grid.rows -> PagePlan(emptyList(), 0.0)
            usedRows > 0 -> {
                // unused rows are free only once every item is on the last page
                val done = lastPage && start == items.size
                PagePlan(emptyList(), if (done) 0.0 else freeRows.toDouble() / grid.rows * 96.0)
            }
            else -> null
        }

        // Returns null when the rows cannot give each member minRows, or when the grid is narrower
        // than the minimum width of 6.
        fun buildUnitPlan(column: BandColumn, run: List<Prepared>, rows: Int, area: Double): UnitPlan? {
            val minRows = min(2, grid.rows)
            if (rows < column.members.size * minRows || 6 > grid.columns) return null
            val members = ArrayList(column.members.map { run[it] })
            val widths = (6..grid.columns).toList()
            val aspect = members.singleOrNull()?.aspect
            if (aspect != null) {
                val ideal = spanScale(aspect, rows, metrics)
                // A lone rigid item is rejected unless its natural span lies between 4.5 and 1.25
                // × the grid columns; otherwise it takes its rounded span, clamped to
                // 6..grid.columns.
                if (ideal > grid.columns * 1.25 || ideal < 6 * 0.75) return null
                return UnitPlan(max(6, min(grid.columns, ideal.roundToInt())), false, ideal) { listOf(rows) }
            }
            if (members.any { it.aspect != null }) {
                // rigid members take rows from their aspect, flexible ones share the rest
                var bestRows: List<Int>? = null
                var bestCost = 0.0
                var bestWidth = 0
                for (width in widths) {
                    val memberRows = IntArray(members.size)
                    var fixedRows = 0
                    for ((index, member) in members.withIndex()) {
                        val memberAspect = member.aspect ?: continue
                        // Inverse of heightOf for the rigid member's height at this width, rounded
                        // and kept at least minRows.
                        memberRows[index] = max(
                            minRows,
                            ((widthOf(width, metrics) / memberAspect + metrics.seam) /
                                (metrics.seam + metrics.unitHeight)).roundToInt(),
                        )
                        fixedRows += memberRows[index]
                    }
                    val flexible = members.indices.filter { members[it].aspect == null }
                    val spareRows = rows - fixedRows
                    if (flexible.isEmpty()) {
                        // With only rigid members, their rows must fill the column exactly.
                        if (spareRows != 0) continue
                    } else {
                        if (spareRows < flexible.size * minRows) continue
                        val shared = shareRows(ArrayList(flexible.map { members[it].needRows[width] }), spareRows, minRows)
                        for ((index, member) in flexible.withIndex()) {
                            memberRows[member] = shared[index]
                        }
                    }
                    var total = 0.0
                    var fits = true
                    for ((index, member) in members.withIndex()) {
                        val cost = itemCost(member, width, memberRows[index], area, metrics)
                        if (cost == null) {
                            fits = false
                            break
                        }
                        total += cost
                    }
                    // The 0.0001 margin keeps the narrower width on near ties, since widths are
                    // tried in ascending order.
                    if (fits && (bestRows == null || total < bestCost - 0.0001)) {
                        bestRows = memberRows.toList()
                        bestWidth = width
                        bestCost = total
                    }
                }
                val chosenRows = bestRows ?: return null
                return UnitPlan(bestWidth, false, bestWidth.toDouble()) { chosenRows }
            }
            // all flexible: the narrowest width whose needs fit, else the one needing the fewest rows
            val width = widths.firstOrNull { sumNeedRows(it, members) <= rows }
                ?: widths.minBy { sumNeedRows(it, members) }
            // Member rows are computed once per width and reused, because buildBand's widening
            // loop queries many widths.
            val rowsByWidth = arrayOfNulls<List<Int>>(grid.columns + 2)
            return UnitPlan(width, true, width.toDouble()) { columns ->
                rowsByWidth[columns]
                    ?: shareRows(ArrayList(members.map { it.needRows[columns] }), rows, minRows)
                        .also { rowsByWidth[columns] = it }
            }
        }

        fun buildBand(arrangement: List<BandColumn>, run: List<Prepared>, rows: Int): Band? {
            val area = (grid.columns * grid.rows).toDouble()
            val minRows = min(2, grid.rows)
            // When every column is flexible, rows beyond the tallest column's need at width 6 are
            // rejected as unusable.
            if (arrangement.all { column -> column.members.all { run[it].aspect == null } }) {
                val tallest = arrangement.maxOfOrNull { column ->
                    column.members.sumOf { max(minRows, run[it].needRows[6]) }
                }
                if (rows > (tallest ?: 0)) return null
            }
            val units = ArrayList<UnitPlan>(arrangement.size)
            for (column in arrangement) {
                // unit key: the row count followed by 12 bits per item index
                var unitKey = rows.toLong()
                for (member in column.members) {
                    unitKey = (unitKey shl 12) or (run[member].item.index + 1).toLong()
                }
                var cached = cache.plans[unitKey]
                if (cached == null) {
                    cached = buildUnitPlan(column, run, rows, area) ?: PlanCache.None
                    cache.plans[unitKey] = cached
                }
                // A cached None or a failed build drops the whole band.
                units.add(cached as? UnitPlan ?: return null)
            }
            val widths = units.map { it.width }.toIntArray()
            val usedColumns = widths.sum()
            val resizable = units.indices.filter { units[it].fixed }
            // Example: ideal widths 5.5 and 7 on 12 columns give factor 0.96 and 5.28 and 6.72,
            // floored to 5 and 6. The spare column goes to the larger fraction, giving 5 and 7,
            // and the band is then rejected because 5 is below 6.
            if (resizable.isEmpty()) {
                // scale the ideal widths to the grid and hand out the rounding remainder
                val idealTotal = units.sumOf { it.idealWidth }
                if (idealTotal <= 0.0) return null
                val factor = grid.columns / idealTotal
                if (abs(factor - 1) > 0.25) return null
                val scaled = units.map { it.idealWidth * factor }
                for (index in scaled.indices) {
                    widths[index] = floor(scaled[index]).toInt()
                }
                var remainder = grid.columns - widths.sum()
                for (index in scaled.indices.sortedByDescending { scaled[it] - widths[it] }) {
                    if (remainder <= 0) break
                    widths[index]++
                    remainder--
                }
                if (widths.any { it < 6 }) return null
            } else {
                // Resizable units start at their chosen widths, and every leftover grid column is
                // then given out, so the band always spans the grid.
                if (usedColumns > grid.columns) return null
                val stride = grid.columns + 2
                val costCache = DoubleArray(arrangement.size * stride) { Double.NaN }
                val costs = resizable.map {
                    unitCost(costCache, stride, units, arrangement, run, area, metrics, it, widths[it])
                }.toDoubleArray()
                // widen one resizable unit at a time, always the one gaining most
                repeat(grid.columns - usedColumns) {
                    var bestGain = Double.POSITIVE_INFINITY
                    var bestCost = Double.POSITIVE_INFINITY
                    var bestSlot = 0
                    for ((slot, unit) in resizable.withIndex()) {
                        val widened = unitCost(costCache, stride, units, arrangement, run, area, metrics, unit, widths[unit] + 1)
                        // Going from an impossible cost to a finite one ranks first. Staying
                        // impossible ranks as zero. A finite cost turning impossible ranks as +∞
                        // and is never selected.
                        val gain = when {
                            costs[slot].isFinite() -> widened - costs[slot]
                            widened.isFinite() -> Double.NEGATIVE_INFINITY
                            else -> 0.0
                        }
                        if (gain < bestGain) {
                            bestCost = widened
                            bestSlot = slot
                            bestGain = gain
                        }
                    }
                    val unit = resizable[bestSlot]
                    widths[unit]++
                    if (!bestGain.isFinite() && !bestCost.isFinite()) {
                        bestCost = unitCost(costCache, stride, units, arrangement, run, area, metrics, unit, widths[unit])
                    }
                    costs[bestSlot] = bestCost
                }
            }
            // Item costs are recomputed at the final widths; any item that cannot be placed
            // rejects the band.
            val placed = ArrayList<PlacedUnit>(arrangement.size)
            var cost = 0.0
            for ((index, column) in arrangement.withIndex()) {
                val width = widths[index]
                val memberRows = units[index].memberRows(width)
                for ((slot, member) in column.members.withIndex()) {
                    cost += itemCost(run[member], width, memberRows[slot], area, metrics) ?: return null
                }
                placed.add(PlacedUnit(column, width, memberRows))
            }
            return Band(arrangement.sumOf { it.members.size }, rows, placed, cost)
        }

        if (usedRows < grid.rows && start < items.size) {
            // Runs of one to four items are tried from the current start.
            for (count in 1..min(4, items.size - start)) {
                val end = start + count
                val run = items.subList(start, end)
                for (arrangement in arrangements[count]) {
                    val unitRows = min(2, grid.rows)
                    var lowRows = 1
                    var highRows = freeRows
                    var rejected = false
                    for (column in arrangement) {
                        val members = column.members.map { run[it] }
                        // Each column needs at least the minimum rows per stacked member.
                        lowRows = max(lowRows, unitRows * members.size)
                        if (members.size != 1 || members[0].aspect == null) {
                            // only fully flexible columns cap the rows
                            if (members.none { it.aspect != null }) {
                                highRows = min(highRows, members.sumOf { max(unitRows, it.needRows[6]) })
                            }
                            continue
                        }
                        // A column holding a single rigid item is limited to that item's
                        // singleRows range, and a null range rejects the arrangement.
                        val singleRows = members[0].singleRows
                        if (singleRows == null) {
                            rejected = true
                            break
                        }
                        lowRows = max(lowRows, singleRows.first)
                        highRows = min(highRows, singleRows.last)
                    }
                    // When every column is a lone rigid item, only row counts at which their
                    // combined span is within a quarter of the grid width remain.
                    val rowRange: IntRange? = when {
                        rejected || lowRows > highRows -> null
                        arrangement.any { column ->
                            column.members.size != 1 || run[column.members[0]].aspect == null
                        } -> lowRows..highRows
                        else -> {
                            // rows at which the rigid columns together span the grid width within a quarter
                            val fitting = (lowRows..highRows).filter { rows ->
                                val span = arrangement.sumOf { spanScale(run[it.members[0]].aspect!!, rows, metrics) }
                                abs(grid.columns / span - 1) <= 0.25
                            }
                            if (fitting.isEmpty()) null else fitting.first()..fitting.last()
                        }
                    }
                    if (rowRange == null) continue
                    for (rows in rowRange) {
                        // band key: 12 bits per item index, a bit per column start, then 6 bits of rows
                        var itemsKey = 0L
                        var columnStarts = 0L
                        var slot = 0
                        for (column in arrangement) {
                            columnStarts = columnStarts or (1L shl slot)
                            for (member in column.members) {
                                itemsKey = (itemsKey shl 12) or (run[member].item.index + 1).toLong()
                                slot++
                            }
                        }
                        // Up to four members fit the 4 start bits. Keys stay distinct only while
                        // rows is below 64.
                        val bandKey = (((itemsKey shl 4) or columnStarts) shl 6) or rows.toLong()
                        var cached = cache.bands[bandKey]
                        if (cached == null) {
                            cached = buildBand(arrangement, run, rows) ?: PlanCache.None
                            cache.bands[bandKey] = cached
                        }
                        val band = cached as? Band ?: continue
                        // The rest of the page is planned below this band; a null result means no
                        // valid continuation.
                        val rest = planPage(memo, tick, grid, lastPage, items, metrics, cache, end, usedRows + rows)
                            ?: continue
                        // earlier items earn more; items sharing the first item's previous page earn extra
                        var reward = 0.0
                        for (index in start until end) {
                            // The reward 0.9^index uses the item's position in the whole list, so
                            // later items earn less; index 2 earns 0.81, plus 3 when it shares
                            // items[0]'s previous page.
                            reward += 0.9.pow(index) * 1.0 + (if (sameLeadingPage(items[index], items[0])) 3.0 else 0.0)
                        }
                        val cost = band.cost - reward + rest.cost
                        val current = best
                        // The tolerance keeps the earlier candidate on near-equal costs, which
                        // makes the choice independent of floating-point noise.
                        if (current == null || cost < current.cost - 0.0001) {
                            best = PagePlan(listOf(band) + rest.bands, cost)
                        }
                    }
                }
            }
        }
        // Null results are stored too; the containsKey check above lets them short-circuit later
        // calls.
        memo[key] = best
        return best
    }

    /**
     * Lists every split of size into consecutive columns of one to three offsets, narrowest head
     * first; a size of 3 gives [3], [1, 2], [2, 1] and [1, 1, 1]. A size of 0 yields one empty
     * arrangement.
     */
    fun buildArrangements(size: Int): List<List<BandColumn>> {
        if (size <= 0) return listOf(emptyList())
        val arrangements = ArrayList<List<BandColumn>>()
        for (width in 1..minOf(3, size)) {
            val head = BandColumn((0 until width).map { it })
            for (rest in buildArrangements(size - width)) {
                arrangements.add(listOf(head) + rest.map { unit ->
                    BandColumn(unit.members.map { it + width })
                })
            }
        }
        return arrangements
    }

    /**
     * Makes the shape cost exactly 1 when the ratio is off the ideal by a factor of 1.125.
     */
    val rigidShapeWeight = 1.0 / (ln(1.125).pow(2.0))

    /**
     * Indexed by run length; planPage reads entries 1 to 4.
     */
    val arrangements: List<List<List<BandColumn>>> = (0..4).map(::buildArrangements)
}
