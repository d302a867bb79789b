package com.dalbenex.eltatec.ui.component.login

import androidx.compose.foundation.ScrollState
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.first

// Waits until the requested document is ready, scrolls it to the top and then opens the sheet.
suspend fun documentOpenEffect(
    scroll: ScrollState,
    sheet: ModalBottomSheetState,
    documentOpenRequest: MutableIntState,
    readyDocument: MutableState<String>,
    documentText: String,
) {
    // Zero means no open has been requested, so the sheet stays closed.
    if (documentOpenRequest.intValue == 0) return
    // Suspends until the loaded text is this document, so older content is never shown.
    snapshotFlow { readyDocument.value }.first { it == documentText }
    scroll.scrollTo(0)
    // Waits one frame so the top position is drawn before the sheet appears.
    withFrameNanos {}
    sheet.show()
}
