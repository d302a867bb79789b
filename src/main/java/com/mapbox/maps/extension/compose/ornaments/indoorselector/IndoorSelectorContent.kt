/*
 * Draws the indoor selector as a column: a building image on top, then a height-capped, snapping
 * list of floors with optional arrow overlays. Highlight colors follow isBuildingSelected and
 * selectedFloorId, and clicks go through buildingClickHandler and the floorItems builder. Arrows
 * appear only while canScrollUpState or canScrollDownState is true, and each scrolls the shared
 * listState by one item inside coroutineScope.
 */
package com.mapbox.maps.extension.compose.ornaments.indoorselector

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.mapbox.maps.IndoorFloor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun MapIndoorSelectorScope.IndoorSelectorContent(
  isBuildingSelected: Boolean,
  selectedBgColor: Color,
  bgColor: Color,
  selectedTextColor: Color,
  textColor: Color,
  state: IndoorSelectorState,
  floors: List<IndoorFloor>,
  maxVisibleFloors: Int,
  listState: LazyListState,
  snapFlingBehavior: IndoorSnapFlingBehavior,
  attribution: MapIndoorSelectorScope,
  selectedFloorId: String,
  onFloorClicked: (floor: IndoorFloor) -> Unit,
  canScrollUpState: State<Boolean>,
  coroutineScope: CoroutineScope,
  canScrollDownState: State<Boolean>
) {
  // The column is one item height wide, so the square building image and the floor list line up.
  Column(
    modifier = Modifier.width(ITEM_HEIGHT),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // Background and SrcIn tint switch to the selected colors together, so the icon stays visible
    // on either background.
    Image(
      modifier = Modifier
        .align(Alignment.CenterHorizontally)
        .size(ITEM_HEIGHT)
        .background(if (isBuildingSelected) selectedBgColor else bgColor)
        .clickable(onClick = buildingClickHandler(isBuildingSelected, state)),
      painter = painterResource(com.mapbox.maps.plugin.indoorselector.R.drawable.mapbox_indoor_selector_building),
      contentDescription = stringResource(id = com.mapbox.maps.plugin.indoorselector.R.string.mapbox_indoorselector_building),
      alignment = Alignment.Center,
      contentScale = ContentScale.Inside,
      colorFilter = ColorFilter.tint(
        if (isBuildingSelected) selectedTextColor else textColor,
        BlendMode.SrcIn
      ),
    )
    // The Box lets the arrows overlay the list, aligned to its top and bottom edges.
    Box(
      modifier = Modifier.width(ITEM_HEIGHT),
      contentAlignment = Alignment.Center
    ) {
      // Height is capped at the lesser of floor count and maxVisibleFloors; for example, 7 floors
      // with a limit of 4 gives 4 item heights and the rest scrolls, while 2 floors gives 2.
      LazyColumn(
        modifier = Modifier
          .heightIn(
            max = ITEM_HEIGHT * minOf(
              floors.size,
              maxVisibleFloors
            )
          ),
        state = listState,
        flingBehavior = snapFlingBehavior,
        content = floorItems(
          floors,
          isBuildingSelected,
          selectedFloorId,
          this@Box,
          selectedBgColor,
          bgColor,
          state,
          onFloorClicked,
          selectedTextColor,
          textColor
        )
      )
      // The top arrow scrolls so the item before the first visible one becomes first, clamped at
      // 0, so index 0 stays 0.
      if (canScrollUpState.value) {
        attribution.Arrow(Modifier.align(Alignment.TopCenter), true, textColor, bgColor) {
          coroutineScope.launch {
            val prevIndex = listState.firstVisibleItemIndex -1
            listState.animateScrollToItem(if (prevIndex < 0) 0 else prevIndex)
          }
        }
      }
      // The bottom arrow moves the first visible index forward by one, clamped to the last floor;
      // with 5 floors and index 4 it stays at 4.
      if (canScrollDownState.value) {
        attribution.Arrow(Modifier.align(Alignment.BottomCenter), false, textColor, bgColor) {
          coroutineScope.launch {
            val nextIndex = listState.firstVisibleItemIndex +1
            listState.animateScrollToItem(if (nextIndex > floors.size-1) floors.size-1 else nextIndex)
          }
        }
      }
    }
  }
}
