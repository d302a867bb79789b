/*
 * Wraps a home notification for animated display. The item is Compose state, while lastTop and
 * lastHeight are plain fields, so changing them triggers no recomposition.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.mutableStateOf
import com.dalbenex.eltatec.data.model.websocket.HomeNotification

class AnimatedHomeNotification(
    item: HomeNotification,
    visible: Boolean,
) {
    private val itemState = mutableStateOf(item)

    val visibility: MutableTransitionState<Boolean> =
        MutableTransitionState(visible).apply {
            // Because it starts from visible and targets true, a notification created with visible
            // false animates in on its first composition.
            targetState = true
        }

    var item: HomeNotification
        get() = itemState.value
        set(value) {
            itemState.value = value
        }

    var lastTop: Int = 0
    var lastHeight: Int = 0
}
