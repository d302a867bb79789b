/*
 * On disposal, detaches the lifecycle observer and then destroys the map view, so no later
 * lifecycle event reaches the observer after destruction.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle

class PlaybackMapDisposable(
    private val lifecycle: Lifecycle,
    private val observer: PlaybackLifecycleObserver,
    private val mapView: PlaybackMapView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        mapView.destroy()
    }
}
