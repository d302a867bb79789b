package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.eltatec.ui.component.main.screen.SummaryReceiptCard

/** Summary receipt card shown as a list item of the static adventure summary page. */
internal class StaticAdventureSummaryItem(private val detail: GameDetail, private val title: String) {
    /**
     * This is the same card the gallery export renders, but here isExport is false, so it shows
     * the on-screen variant.
     */
    @Composable
    operator fun LazyItemScope.invoke() = SummaryReceiptCard(
        detail = detail,
        title = title,
        isGifExport = false,
        modifier = Modifier.fillMaxWidth()
    )
}
