/*
 * Splits prepared items into sheets of grid placements, one placement list per sheet. If the item
 * list is null or holds a null, each content entry becomes a rectangle the size of the whole grid,
 * and packSquareRectangles does the packing. Otherwise each item becomes a
 * SquareBandPacker.Prepared with shape data, a shared cutRatio, a prominence from its interest and
 * a count of possible band shapes. Two greedy passes then fill sheets one at a time: each picks a
 * lead, tries several orders through planPage, keeps the cheapest plan, lays its bands out as
 * placements and drops the placed items. The pass with the lower total cost is returned.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.ContentItem
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import com.eltatec.ui.component.main.screen.SquareBandPacker
import com.eltatec.ui.component.main.screen.SquarePackingGrid
import com.eltatec.ui.component.main.screen.SquarePackingPlacement
import com.eltatec.ui.component.main.screen.SquarePackingRectangle
import com.eltatec.ui.component.main.screen.packSquareRectangles

suspend fun prepareBatch3(
  items: List<SquareBandPacker.Item?>?,
  contents: List<ContentItem>,
  grid: SquarePackingGrid,
  metrics: SquareBandPacker.Metrics,
): List<List<SquarePackingPlacement>> {
  // The context is read once so that the plain lambdas handed to the packers can call ensureActive
  // and throw on cancellation.
  val context = currentCoroutineContext()
  // An empty list passes this check, so it produces no prepared items and the function returns an
  // empty result.
  if (items == null || !items.all { it != null }) {
    val rectangles = contents.indices.map {
      SquarePackingRectangle(
        index = it,
        width = grid.columns,
        height = grid.rows,
      )
    }
    return packSquareRectangles(
      rectangles,
      grid,
    ) { context.ensureActive() }
  }

  // By this point every element is non-null, so filterNotNull only narrows the type.
  val packItems = items.filterNotNull()
  val checkCancellation = { context.ensureActive() }
  val prepared = packItems.map { item ->
    when (val kind = item.kind) {
      is SquareBandPacker.Kind.Rigid -> {
        // needRows can stay empty because every needRows lookup below runs only when aspect is
        // null. singleRows spans from the smallest to the largest row count, from min(2, rows) up,
        // whose spanScale lies in 4.5..columns*1.25. For 12 columns that window is 4.5..15.0, and
        // it is null when no row count fits.
        SquareBandPacker.Prepared(
          item = item,
          aspect = kind.aspect,
          idealAspect = kind.aspect,
          shapeWeight = RIGID_SHAPE_WEIGHT,
          idealColumns = null,
          needRows = IntArray(0),
          singleRows = (min(2, grid.rows)..grid.rows)
            .filter { rows ->
              SquareBandPacker.spanScale(kind.aspect, rows, metrics) in
                4.5..(grid.columns * 1.25)
            }
            .let { rows -> if (rows.isEmpty()) null else rows.first()..rows.last() },
        )
      }

      is SquareBandPacker.Kind.Flexible -> {
        // Indexed by column count. Slot 0 stays Int.MAX_VALUE and is never filled.
        val needRows = IntArray(grid.columns + 1) { Int.MAX_VALUE }
        for (columns in 1..grid.columns) {
          val height = SquareBandPacker.kindHeight(
            kind = kind,
            columns = columns,
            metrics = metrics,
          )
          // Gives the number of rows whose span, counting one seam fewer than rows, covers the
          // height, with 0.5 of slack. For example, with height 250, seam 10 and unitHeight 100:
          // 259.5/110 = 2.36, so 3 rows.
          needRows[columns] = ceil(
            (height - 0.5 + metrics.seam) /
              (metrics.unitHeight + metrics.seam),
          ).toInt().coerceAtLeast(1)
        }
        val contentHeight = SquareBandPacker.heightOf(
          rows = grid.rows,
          metrics = metrics,
        )
        val contentWidth = SquareBandPacker.widthOf(
          columns = grid.columns,
          metrics = metrics,
        )
        // With no media, the item gets a neutral square ideal shape, weight 2.0 and no preferred
        // column count.
        if (kind.media.isEmpty()) {
          SquareBandPacker.Prepared(
            item = item,
            aspect = null,
            idealAspect = 1.0,
            shapeWeight = 2.0,
            idealColumns = null,
            needRows = needRows,
            singleRows = null,
          )
        } else {
          // Aspects are clamped to at least 0.01 before inverting, and null media add nothing.
          // Width squared times this sum is the total media area when each medium is shown at full
          // width.
          val inverseAspectSum = kind.media.sumOf { media ->
            media?.let { 1.0 / it.coerceAtLeast(0.01) } ?: 0.0
          }
          // Takes the widest count from min(6, columns) up at which the media area is at most half
          // the grid area and the item's height still fits the grid. For example, aspects 2.0 and
          // 1.0 give a sum of 1.5, so a width of 600 needs 540000. If no count fits, it falls back
          // to min(6, columns).
          val idealColumns = (min(6, grid.columns)..grid.columns)
            .lastOrNull { columns ->
              val width = SquareBandPacker.widthOf(
                columns,
                metrics,
              )
              width * width * inverseAspectSum <=
                contentWidth * 0.5 * contentHeight &&
                SquareBandPacker.kindHeight(kind, columns, metrics) <= contentHeight
            }
            ?: min(6, grid.columns)
          // The height is clamped to at least 1.0, so a zero height cannot divide by zero.
          SquareBandPacker.Prepared(
            item = item,
            aspect = null,
            idealAspect =
              SquareBandPacker.widthOf(
                idealColumns,
                metrics,
              ) /
                SquareBandPacker.kindHeight(
                  kind,
                  idealColumns,
                  metrics,
                ).coerceAtLeast(1.0),
            shapeWeight = 4.0,
            idealColumns = idealColumns,
            needRows = needRows,
            singleRows = null,
          )
        }
      }
    }
  }
  // Height over width of the full grid.
  val contentAspect = SquareBandPacker.heightOf(
    grid.rows,
    metrics,
  ) /
    SquareBandPacker.widthOf(
      grid.columns,
      metrics,
    )
  for (pair in prepared) {
    // The value is at least 1 and is the same for every item. An 800×1200 grid gives 0.667, so
    // cutRatio is 1.5.
    pair.cutRatio =
      maxOf(
        contentAspect,
        1 / contentAspect,
      )
  }
  // Holds the sorted positive interests, not one value. With an even count, the upper of the two
  // middle entries is used.
  val median = packItems.map { it.interest }.filter { it > 0 }.sorted()
  if (median.isNotEmpty()) {
    val medianValue = median[median.size / 2]
    for (pair in prepared.filter { it.item.interest > 0 }) {
      // Log of interest relative to the median, clamped to ±1. An interest e times the median or
      // higher gives 1. Items with interest ≤ 0 are left unchanged.
      pair.prominence =
        ln(
          pair.item.interest / medianValue,
        ).coerceIn(-1.0, 1.0)
    }
  }

  // number of band shapes each item can take; fewer means more constrained
  val capacity = prepared.associate { pair ->
    pair.item.index to
      (
        min(6, grid.columns)..grid.columns
      ).sumOf { columns ->
        val aspect = pair.aspect
        // Only counts at or below idealColumns are counted (all counts when idealColumns is null).
        // The start row is max(min(2, rows), needRows). The count is 2 when one extra row still
        // fits, 1 when the need equals the grid rows, and 0 when the need exceeds them.
        val flexibleCount =
          if (aspect == null && columns <= (pair.idealColumns ?: grid.columns)) {
            val needRows = max(
              min(2, grid.rows),
              pair.needRows[columns],
            )
            max(0, min(grid.rows, needRows + 1) - needRows + 1)
          } else {
            0
          }
        // Counts the row counts whose width/height ratio is within 12.5% of the aspect. With
        // aspect 1.5, a ratio of 1.6 differs by 0.067 and counts.
        val rigidCount =
          if (aspect == null) {
            0
          } else {
            (min(2, grid.rows)..grid.rows)
              .count { rows ->
                abs(
                  SquareBandPacker.widthOf(
                    columns,
                    metrics,
                  ) /
                    SquareBandPacker.heightOf(
                      rows,
                      metrics,
                    ) -
                    aspect,
                ) / aspect <= 0.125
              }
          }
        flexibleCount + rigidCount
      }
  }
  // One cache is shared by every planPage call in both passes. bestCost starts at 0.0 but is first
  // compared only after bestPages is set.
  val bestResult = SquareBandPacker.PlanCache()
  var bestPages: List<List<SquarePackingPlacement>>? = null
  var bestCost = 0.0
  // The false pass always leads with the first remaining item. The true pass leads with the least
  // flexible item, the earliest on ties, treating a missing capacity as 0.
  for (longMask in listOf(false, true)) {
    // picks the position of the item that leads the next sheet
    val longRandom: (List<SquareBandPacker.Prepared>) -> Int = { candidates ->
      if (longMask) {
        candidates.indices.minByOrNull { capacity[candidates[it].item.index] ?: 0 } ?: 0
      } else {
        0
      }
    }
    val sheetUnits = mutableListOf<List<SquarePackingPlacement>>()
    val sheetCosts = mutableListOf<Double>()
    var remaining = prepared
    while (remaining.isNotEmpty()) {
      checkCancellation()
      val candidates = remaining.toMutableList()
      val lead = candidates.removeAt(longRandom(remaining))
      // After the lead, items that share its leading page come first, then the rest. Each group
      // keeps its order, and the head is capped at 12 items.
      val head = listOf(lead) +
        (
          candidates.filter {
            SquareBandPacker.sameLeadingPage(it, lead)
          } +
            candidates.filter {
              !SquareBandPacker.sameLeadingPage(it, lead)
            }
          )
          .take(11)
      // True when the whole remainder fits in the head, so this sheet may be the last.
      val singleSheet = remaining.size <= 12
      var bestOrder = head
      // The seed depends only on the remaining count and the head indices, so shuffles repeat for
      // the same input. For example, 3 remaining items with head indices 4 and 7 give
      // (3*31+4)*31+7 = 3014.
      val hash =
        head.fold(
          remaining.size.toLong(),
        ) { value, pair ->
          value * 31L + pair.item.index
        }
      // The lead stays first in every order. The 12 tails are: unchanged, by ascending aspect with
      // nulls first, rigid items first, by descending interest, and 8 seeded shuffles.
      val permutations =
        head.firstOrNull()?.let { first ->
          val tail = head.drop(1)
          buildList {
            add(tail)
            add(tail.sortedBy { it.aspect })
            add(
              tail.filter { it.aspect != null } +
                tail.filter { it.aspect == null },
            )
            add(tail.sortedByDescending { it.item.interest })
            val random =
              SquareBandPacker.SeededGenerator().apply {
                seed = hash + 0x9e3779b97f4a7c15UL.toLong()
              }
            repeat(8) {
              // A Fisher–Yates shuffle. Each step adds product.first, an offset in [0, left), to
              // position, so the swap target never passes the last index.
              val permutation = tail.toMutableList()
              var left = permutation.size
              var position = 0
              while (left > 1) {
                val bound = left.toLong()
                var product = SquareBandPacker.SeededGenerator.multiplyHigh(bound, random.nextLong())
                // rejection step keeps the bounded draw unbiased
                if (product.second.toULong() < bound.toULong()) {
                  // Computes 2^64 mod bound in unsigned arithmetic. For bound 3 the threshold is
                  // 1.
                  val threshold = (0UL - bound.toULong()) % bound.toULong()
                  while (product.second.toULong() < threshold) {
                    product = SquareBandPacker.SeededGenerator.multiplyHigh(bound, random.nextLong())
                  }
                }
                val swap = position + product.first.toInt()
                left--
                val mediaPair = permutation[position]
                permutation[position] = permutation[swap]
                permutation[swap] = mediaPair
                position++
              }
              add(permutation)
            }
          }.map {
            listOf(first) + it
          }
        }
          .orEmpty()
      var bestSheet:
        SquareBandPacker.PagePlan? = null
      for (order in permutations) {
        // Each order gets a fresh map, while the plan cache is shared.
        var plan:
          SquareBandPacker.PagePlan? =
          SquareBandPacker.planPage(
            HashMap(),
            checkCancellation,
            grid,
            singleSheet,
            order,
            metrics,
            bestResult,
            0,
            0,
          )
        // When planPage gives no bands, a one-band plan is built that holds only the order's first
        // item.
        if (plan == null || plan.bands.isEmpty()) {
          val item = order[0]
          var columns = min(grid.columns, 6)
          var rows = grid.rows
          val aspect = item.aspect
          if (aspect != null) {
            // A rigid item takes the tallest row count whose rounded spanScale fits the grid
            // width. Its width is that span, at least min(columns, 6) and at most grid.columns.
            rows =
              (min(
                2,
                grid.rows,
              )..grid.rows)
                .filter {
                  SquareBandPacker.spanScale(
                    aspect,
                    it,
                    metrics,
                  ).roundToInt() <= grid.columns
                }
                .maxOrNull()
                ?: min(2, grid.rows)
            columns =
              min(
                grid.columns,
                max(columns, SquareBandPacker.spanScale(
                  aspect,
                  rows,
                  metrics,
                ).roundToInt()),
              )
          } else {
            // A flexible item takes the widest count from min(columns, 6) up whose needed rows
            // fit. If none fits, it stays at min(columns, 6) by full height.
            val value =
              (
                columns..grid.columns
              )
                .filter {
                  item.needRows[it] <= grid.rows
                }
                .maxOrNull()
            if (value != null) {
              columns = value
              rows =
                maxOf(
                  min(2, grid.rows),
                  item.needRows[value],
                )
            }
          }
          // This is the unused fraction of the grid, and it is 0 when the item alone finishes the
          // last sheet. On a 96-cell grid a 24-cell band leaves 0.75, so the cost is 71.
          val used =
            if (singleSheet && order.size == 1) {
              0.0
            } else {
              ((grid.rows * grid.columns) - (rows * columns)).toDouble() / (grid.rows * grid.columns)
            }
          val used2 =
            SquareBandPacker.Band(
              items = 1,
              rows = rows,
              units =
                listOf(
                  SquareBandPacker.PlacedUnit(
                    unit = SquareBandPacker.BandColumn(listOf(0)),
                    width = columns,
                    memberRows = listOf(rows),
                  ),
                ),
              cost = used * 96.0 - 1.0,
            )
          plan =
            SquareBandPacker.PagePlan(
              listOf(used2),
              used * 96.0 - 1.0,
            )
        }
        // An order replaces the best only if it is cheaper by more than 1e-4, so earlier orders
        // win near-ties.
        if (bestSheet == null || plan.cost < bestSheet.cost - 1e-4) {
          bestOrder = order
          bestSheet = plan
        }
      }
      // Every tried order sets a plan, so break ends the pass only if no order was tried.
      val accepted = bestSheet ?: break

      val placements = mutableListOf<SquarePackingPlacement>()
      val usedItems = linkedSetOf<Int>()
      var cursor = 0
      // These are the positions in bestOrder where each band's run of items begins.
      val starts =
        buildList {
          for (band in accepted.bands) {
            add(cursor)
            cursor += band.items
          }
        }
      // Members are absolute positions in bestOrder: the unit's member offset plus the band's
      // start.
      val members =
        accepted.bands
          .zip(
            starts,
          )
          .flatMap { (band, top) ->
            buildList {
              for (column in band.units) {
                addAll(column.unit.members)
              }
            }
              .map { it + top }
          }
      // The hero is moved to the front only when no placed item is rigid and the placed interests
      // are not all equal. Ties for the top interest go to the first member.
      val featured =
        members.any {
          bestOrder[it].aspect != null
        }
      val hero =
        members.maxByOrNull {
          bestOrder[it].item.interest
        }
      val swapHero =
        !featured &&
          hero != null &&
          members
            .any { member ->
              bestOrder[member].item.interest != bestOrder[hero].item.interest
            }
      val bandCount = accepted.bands.size.toDouble()
      var top = 0
      for ((band, start) in ordered(
        accepted.bands.zip(starts),
        { (candidate, candidateStart): Pair<SquareBandPacker.Band, Int> ->
          if (swapHero && hero != null && hero - candidateStart in 0 until candidate.items) {
            -bandCount
          } else {
            // The hero's band gets -bandCount. Every other band keeps its order through
            // index/bandCount, which lies in [0, 1), so the hero's band sorts first.
            starts.indexOf(candidateStart) / bandCount
          }
        },
        { (_, candidateStart): Pair<SquareBandPacker.Band, Int> ->
          -bestOrder[candidateStart].item.interest
        },
      )) {
        // horizontal center of each unit, relative to the grid width
        val centers = mutableListOf<Double>()
        var offset = 0
        for (unit in band.units) {
          centers.add((unit.width / 2.0 + offset) / grid.columns)
          offset += unit.width
        }
        var x = 0
        for (unit in ordered(
          band.units,
          { placed: SquareBandPacker.PlacedUnit ->
            if (swapHero && hero != null && (hero - start) in placed.unit.members) {
              -1.0
            } else {
              // Centers are positive, so -1.0 puts the hero's unit first, and the other units stay
              // left to right. Widths 4 and 8 in 12 columns give centers 0.167 and 0.667.
              centers[band.units.indexOf(placed)]
            }
          },
          { placed: SquareBandPacker.PlacedUnit ->
            -(placed.unit.members.maxOfOrNull { bestOrder[it + start].item.interest } ?: 0.0)
          },
        )) {
          // Members stack downward from the band top by their row heights. x moves right by unit
          // width, and top moves down by band rows.
          var y = top
          for ((member, height) in ordered(
            unit.unit.members.zip(unit.memberRows),
            { (candidate, _): Pair<Int, Int> ->
              if (swapHero && hero == candidate + start) {
                -1.0
              } else {
                // The hero goes first within its unit, and the others keep member order.
                unit.unit.members.indexOf(candidate).toDouble()
              }
            },
            { (candidate, _): Pair<Int, Int> ->
              -bestOrder[candidate + start].item.interest
            },
          )) {
            val index = bestOrder[member + start].item.index
            usedItems.add(index)
            placements.add(
              SquarePackingPlacement(
                SquarePackingRectangle(
                  index = index,
                  width = unit.width,
                  height = height,
                ),
                x,
                y,
              ),
            )
            y += height
          }
          x += unit.width
        }
        top += band.rows
      }
      // Marking the lead as used guarantees that remaining shrinks, so the loop ends.
      if (usedItems.isEmpty()) {
        usedItems.add(
          head[0].item.index,
        )
      }
      sheetUnits += placements
      sheetCosts += accepted.cost
      remaining =
        remaining.filter {
          it.item.index !in usedItems
        }
    }
    // per-sheet plan costs, a decaying charge per placement and the empty area of the last sheet
    var cost = 0.0
    for ((sheet, sheetCost) in sheetUnits.zip(sheetCosts)) {
      cost += sheetCost
      for (i in 0 until sheet.size) {
        // A sheet with n placements adds 10(1-0.9^n). For 3 placements that is 1+0.9+0.81 = 2.71.
        cost += 0.9.pow(i) * 1.0
      }
    }
    sheetUnits.lastOrNull()?.let { last ->
      cost += (grid.rows * grid.columns - last.sumOf { it.rectangle.area }) * 96.0 /
        (grid.rows * grid.columns)
    }
    // The second pass replaces the first only if it is cheaper by more than 1e-4.
    if (bestPages == null || cost < bestCost - 1e-4) {
      bestCost = cost
      bestPages = sheetUnits
    }
  }
  // The first pass always sets bestPages, so orEmpty only satisfies the nullable type.
  return bestPages.orEmpty()
}

/** Shape weight of a rigid (fixed-aspect) item: its aspect skew already scales the shape cost. */
private const val RIGID_SHAPE_WEIGHT = 1.0

/** [items] sorted by [first], ties broken by [second]; equal keys keep list order. */
private fun <T> ordered(items: List<T>, first: (T) -> Double, second: (T) -> Double): List<T> =
  items.sortedWith(compareBy(first, second))
