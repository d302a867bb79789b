/*
 * Holds one event participant for animated list display. The user and the removal flag are Compose
 * state, so composables that read them recompose when they change, while visibility drives enter
 * and exit transitions from its initial value.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.mutableStateOf
import com.dalbenex.eltatec.data.model.User

class AnimatedEventParticipant(
    initialUser: User,
    visible: Boolean,
) {
    private val userState = mutableStateOf(initialUser)
    internal val removalRequestedState = mutableStateOf(false)

    val visibility: MutableTransitionState<Boolean> = MutableTransitionState(visible)

    var user: User
        get() = userState.value
        set(value) {
            userState.value = value
        }

    fun setRemovalRequested(removalRequested: Boolean) {
        removalRequestedState.value = removalRequested
    }
}
