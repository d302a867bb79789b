/*
 * Keeps at most one expanded menu key in Compose state. Toggling the open key closes it, and
 * toggling any other key replaces it.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.mutableStateOf

class MenuExpansionState {

    private val activeState = mutableStateOf<Any?>(null)

    var active: Any?
        get() = activeState.value
        private set(value) {
            activeState.value = value
        }

    fun toggle(key: Any?) {
        active = if (active == key) null else key
    }
}
