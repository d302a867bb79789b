package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail

/** Renders one item of the game catalog list as an experience poster. */
private class GameItemContent(private val games: SnapshotStateList<GameCatalogDetail>) {
  @Composable
  operator fun invoke(index: Int) {
    // index must be below games.size, or the list read throws.
    ExperiencePoster(
      detail = games[index],
      modifier = Modifier.fillMaxSize(),
    )
  }
}
