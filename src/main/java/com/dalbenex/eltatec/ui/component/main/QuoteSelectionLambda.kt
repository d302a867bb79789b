/*
 * Handles a tapped content quote by clearing focus, partially expanding the sheet if it was
 * hidden, and then routing by date. A quote with an extracted date goes to the planet page with
 * the quote shown there, and any other quote opens its content by code.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material3.SheetState
import androidx.compose.ui.focus.FocusManager
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.eltatec.ui.component.main.screen.MainScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens a selected quote: on the planet page when it carries a date, otherwise as content.
 */
internal class QuoteSelectionLambda(
    val focusManager: FocusManager,
    val sheetVisible: Boolean,
    val scope: CoroutineScope,
    val activity: MainActivity,
    val sheetState: SheetState,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val quote = p1 as UnifiedContentQuote
        focusManager.clearFocus()
        // `sheetVisible` is a snapshot taken when the callback is built. `partialExpand` suspends,
        // so it runs in the scope while navigation continues at once without waiting.
        if (!sheetVisible) {
            scope.launch {
                sheetState.partialExpand()
            }
        }
        val quoteDate = extractQuoteDate(quote)
        if (quoteDate != null) {
            activity.mainViewModel.navigateToPage(MainScreen.Planet)
            activity.planetViewModel.showQuote(quote)
        } else {
            activity.mainViewModel.navigateToContent(quote.contentCode)
        }
        return Unit
    }
}
