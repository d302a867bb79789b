package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Clears the dynamic layout state a chat sheet showed once the effect that showed it leaves the
 * composition.
 */
class ChatDynamicLayoutDisposable(private val state: MutableState<Any?>) : DisposableEffectResult {
    override fun dispose() {
        state.value = null
    }
}
