/*
 * Turns a plain composable into a lazy-list item by calling it without the item scope.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TranscriptionItemContent(
    private val content: @Composable () -> Unit
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        content()
    }

}
