/*
 * Turns a span function that needs the participant into the two-argument form a grid span callback
 * takes.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.eltatec.ui.component.main.screen.AnimatedEventParticipant

private class IndexedItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, AnimatedEventParticipant) -> GridItemSpan,
    private val items: List<AnimatedEventParticipant>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The participant is looked up on every call, so an index outside the list throws
        // IndexOutOfBoundsException.
        return span(scope, index, items[index])
    }
}
