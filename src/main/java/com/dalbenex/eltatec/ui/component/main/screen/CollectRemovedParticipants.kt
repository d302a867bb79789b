/*
 * Removes participants from the animated list when their removal was requested and their grid row
 * is currently laid out. snapshotFlow reruns the block when the visible items or a read removal
 * flag change, and collect keeps running until the calling coroutine is cancelled.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.eltatec.ui.component.main.screen.AnimatedEventParticipant

internal suspend fun LazyGridState.collectRemovedParticipants(animated: SnapshotStateList<AnimatedEventParticipant>) =
    snapshotFlow {
        // Grid indices are used directly as list indices, and getOrNull skips any that fall past
        // the end of the list.
        layoutInfo.visibleItemsInfo
            .mapNotNull { item -> animated.getOrNull(item.index) }
            .filter { item -> item.removalRequestedState.value }
    }.collect { removable ->
        animated.removeAll(removable.toSet())
    }
