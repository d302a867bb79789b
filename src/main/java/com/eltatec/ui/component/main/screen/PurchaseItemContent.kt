package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.data.model.websocket.GamePurchaseDetail

/** Renders one item of the purchase list as an experience poster. */
private class PurchaseItemContent(private val items: SnapshotStateList<GamePurchaseDetail>) {
  /**
   * index must be below items.size, or the list read throws.
   */
  @Composable
  operator fun invoke(index: Int) {
    // The purchase is converted to its catalog detail so the same poster is reused.
    ExperiencePoster(
      detail = items[index].toCatalogDetail(),
      modifier = Modifier.fillMaxSize(),
    )
  }
}
