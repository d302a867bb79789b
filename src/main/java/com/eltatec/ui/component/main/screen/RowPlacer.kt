package com.eltatec.ui.component.main.screen

import androidx.compose.ui.layout.Placeable

/** 행마다 leading·trailing placeable 을 행 높이 안에서 세로 가운데로 배치.
 *  trailing 은 [trailingHeight] 기준으로 가운데 정렬되고, 다음 항목은
 *  leading 폭 + [itemSpacing] 만큼 오른쪽에 놓인다. */
private class RowPlacer(
  val rowIndices: List<List<Int>>,
  val rowHeights: List<Int>,
  val rowSpacing: Int,
  val leadingPlaceables: List<Placeable>,
  val trailingPlaceables: List<Placeable>,
  val trailingOffset: Int,
  val trailingHeight: Int,
  val itemSpacing: Int,
) : (Placeable.PlacementScope) -> Unit {
  override fun invoke(scope: Placeable.PlacementScope) {
    var y = 0
    // rowHeights must have one entry per row, and every ci must index both placeable lists.
    rowIndices.forEachIndexed { ri, indices ->
      var itemX = 0
      indices.forEach { ci ->

        val lp = leadingPlaceables[ci]
        with(scope) { lp.placeRelative(x = itemX, y = y + (rowHeights[ri] - lp.height) / 2) }

        val ep = trailingPlaceables[ci]
        with(scope) {
          ep.placeRelative(
            x = itemX + lp.width + trailingOffset,
            y = y + (rowHeights[ri] - trailingHeight) / 2,
          )
        }

        itemX += lp.width + itemSpacing
      }
      // Rows stack with rowSpacing between them. Heights of 40 and 50 with spacing 8 put the rows
      // at y 0 and 48.
      y += rowHeights[ri] + rowSpacing
    }
  }
}
