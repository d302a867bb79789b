/*
 * Packs a screen callback into one object holding two untyped values and an action index. Invoking
 * it casts both values to the types that index expects, so a mismatched pairing throws
 * ClassCastException only when the callback runs.
 */
package com.eltatec.ui.component.main.screen

import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect

import com.dalbenex.eltatec.data.model.WikiSegment
import com.dalbenex.eltatec.ui.component.common.TravelingCards
import com.dalbenex.eltatec.ui.component.theme.playSound

// Runs one of several small screen actions, chosen by index, on its two captured values.
class ActionFunction(
    val first: Any?,
    val second: Any?,
    val action: Int
) : Function0<Any?> {
    /**
     * Indexes 0 to 3 pick fixed actions; every other index runs the last branch.
     */
    override fun invoke(): Any? = when (action) {
        0 -> {
            val activity = first as ComponentActivity
            val owner = second as SquareInteractionFocus
            playSound(activity, "bubble.mp3")
            owner.releaseOwner(owner.owner)
            Unit
        }
        1 -> {
            val state = first as PagerState
            val gate = second as SquareScrollWorkGate
            // Returns pager scroll activity, settled page and gate busy flag together as one
            // Triple.
            Triple(state.isScrollInProgress, state.settledPage, gate.isBusy)
        }
        2 -> {
            val periodical = first as String
            val bubbleRect = second as Rect
            TravelingCards.feedFrames[periodical] = bubbleRect
            Unit
        }
        3 -> {
            val listState = first as LazyListState
            val isSwipeRefreshing = second as State<*>
            // Pairs whether the item keyed "load-more" is visible with the refresh flag; a flag
            // that is not a Boolean throws.
            listState.layoutInfo
                .visibleItemsInfo
                .any { item -> item.key == "load-more" } to isSwipeRefreshing.value as Boolean
        }
        else -> {
            val bounds = (second as WikiEditorDraft).toSegments(null)
            (first as (List<WikiSegment>) -> Boolean).invoke(bounds)
        }
    }
}
