/*
 * Holds seek values in Compose state, so readers recompose when they change. Fraction is null when
 * unset, and interactive is a separate flag.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.mutableStateOf

class PageSeekControl {

    private val fractionState = mutableStateOf<Float?>(null)

    private val interactiveState = mutableStateOf(false)

    var fraction: Float?
        get() = fractionState.value
        set(value) {
            fractionState.value = value
        }

    var interactive: Boolean
        get() = interactiveState.value
        set(value) {
            interactiveState.value = value
        }
}
