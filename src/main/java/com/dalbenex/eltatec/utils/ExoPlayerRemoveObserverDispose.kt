/*
 * A Compose effect result that unregisters the stored observer from its lifecycle, so it stops
 * receiving lifecycle events once the effect is disposed.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.Lifecycle

public class ExoPlayerRemoveObserverDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleObserver
) : DisposableEffectResult {
    override fun dispose(): Unit = lifecycle.removeObserver(observer)
}
