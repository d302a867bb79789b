/*
 * Renders one participant cell of the grid and drops the participant from the shared animated list
 * once its exit animation has run. Each cell looks up its item by index, shows it through
 * AnimatedVisibility driven by the item's own visibility state, and restarts a removal effect
 * whenever the item's removal-requested flag changes.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.eltatec.ui.component.main.screen.AnimatedEventParticipant
import com.eltatec.ui.component.main.screen.EventDetailEnterTransition
import com.eltatec.ui.component.main.screen.EventDetailExitTransition
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

internal class ParticipantItemContent(
    private val items: List<AnimatedEventParticipant>,
    private val animated: SnapshotStateList<AnimatedEventParticipant>,
    private val viewport: VerticalScrollTransitionViewport,
    private val revealed: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        // Reading the flag through the delegate makes the cell recompose when it changes, which
        // rekeys the effect below.
        val removalRequested by item.removalRequestedState

        LaunchedEffect(removalRequested) {
            participantVisibilityEffect(item, animated)
        }

        AnimatedVisibility(
            visibleState = item.visibility,
            modifier = Modifier.fillMaxWidth(),
            enter = EventDetailEnterTransition,
            exit = EventDetailExitTransition,
            content = { ParticipantMenuContent(item, viewport, revealed, index) }

        )
    }
}

/**
 * Once a removal-requested participant has finished its exit transition, drops it from the list;
 * a participant without a removal request is left in place.
 */
internal suspend fun participantVisibilityEffect(
    item: AnimatedEventParticipant,
    animated: SnapshotStateList<AnimatedEventParticipant>,
) {
    if (!item.removalRequestedState.value) return
    // Suspends until the visibility transition has settled with the item hidden, meaning its exit
    // has finished; if the effect is cancelled first, no removal happens.
    snapshotFlow { item.visibility.isIdle && !item.visibility.currentState }.first { it }
    animated.remove(item)
}
