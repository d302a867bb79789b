package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail

/** 목록이 줄어들면 index 를 마지막 항목으로 당긴다. 빈 목록이면 무동작. */
private fun clampDeckIndex(
  games: SnapshotStateList<GameCatalogDetail>,
  deckIndex: MutableIntState,
) {
  // An empty list leaves the index alone, because size - 1 would be -1.
  if (games.isNotEmpty() && deckIndex.intValue >= games.size) {
    deckIndex.intValue = games.size - 1
  }
}
