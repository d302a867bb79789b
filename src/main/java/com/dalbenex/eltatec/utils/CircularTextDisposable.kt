/*
 * Compose effect result that, when the effect is disposed, detaches a lifecycle observer and an
 * accessibility touch-exploration listener from the lifecycle and manager it was given.
 */
package com.dalbenex.eltatec.utils

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle

class CircularTextDisposable(
    private val manager: AccessibilityManager,
    private val lifecycle: Lifecycle,
    private val listener: TouchExplorationStateListener,
    private val observer: ResumedStateObserver
) : DisposableEffectResult {

    /**
     * Unregisters the lifecycle observer and the touch exploration listener.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
        manager.removeTouchExplorationStateChangeListener(listener)
    }
}
