/*
 * Removes one participant from the animated list after its removal was requested and its
 * visibility transition has settled on hidden.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.first
import com.eltatec.ui.component.main.screen.AnimatedEventParticipant

private suspend fun removeHiddenParticipant(
    item: AnimatedEventParticipant,
    animated: SnapshotStateList<AnimatedEventParticipant>,
) {
    // A participant with no removal request returns at once and stays in the list.
    if (!item.removalRequestedState.value) return
    // Wait until the exit animation has fully finished before dropping the item.
    snapshotFlow {
        // first suspends until the transition is idle and both the current and target states are
        // false.
        item.visibility.isIdle &&
            !item.visibility.currentState &&
            !item.visibility.targetState
    }.first { hidden -> hidden }
    animated.remove(item)
}
