package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.eltatec.ui.component.main.screen.SummaryReceiptCard

/**
 * Summary receipt card shown as a list item of the static adventure summary page. This is the same
 * card the gallery export renders, but here isGifExport is false, so it shows the on-screen variant.
 */

@Composable
internal fun LazyItemScope.StaticAdventureSummaryItem(detail: GameDetail, title: String) = SummaryReceiptCard(
    detail = detail,
    title = title,
    isGifExport = false,
    modifier = Modifier.fillMaxWidth()
)

