package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.mapbox.common.Cancelable

/**
 * Cancels the three [Cancelable]s and resets [registeredRef] to false when the
 * DisposableEffect leaves composition.
 */
class CancelablesDisposable(
    private val firstCancelable: Cancelable,
    private val secondCancelable: Cancelable,
    private val thirdCancelable: Cancelable,
    private val registeredRef: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        firstCancelable.cancel()
        secondCancelable.cancel()
        thirdCancelable.cancel()
        // The flag resets only after all three cancelables have been cancelled.
        registeredRef.value = false
    }
}
