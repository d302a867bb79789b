/*
 * Holds the animation state for a list of home notifications: each row pairs a notification with
 * its own visibility transition, and the panel has one shared transition. finishedIds reports
 * which ids have fully settled out of view.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.dalbenex.eltatec.data.model.websocket.HomeNotification

class HomeNotificationPresentation(source: List<HomeNotification>) {

    /**
     * Snapshot list, so readers recompose when rows are added or removed; it starts with one row
     * per source item, in source order.
     */
    val rows: SnapshotStateList<AnimatedHomeNotification> = mutableStateListOf<AnimatedHomeNotification>().also {
        it += source.map { item -> AnimatedHomeNotification(item, true) }
    }

    /**
     * The panel starts shown only if there is at least one notification.
     */
    val panelVisibility = MutableTransitionState(source.isNotEmpty())

    var overflowHeight = 0

    var targetHeight = 0

    var lastPanelHeight = 0f

    // Once the whole panel has faded out every row counts as finished; otherwise only rows whose own exit animation has ended.
    val finishedIds: List<String>
        get() = if (
            panelVisibility.isIdle &&
                !panelVisibility.currentState &&
                !panelVisibility.targetState
        ) {
            rows.map { it.item.id }
        } else {
            rows
                .filter {
                    it.visibility.isIdle &&
                        !it.visibility.currentState &&
                        !it.visibility.targetState
                }
                .map { it.item.id }
        }
}
