/*
 * Mirrors each lifecycle event onto the playback map view, reading the state from the Lifecycle
 * given at construction: a destroyed view is ignored, a DESTROYED state destroys the view, and any
 * other state is copied.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PlaybackLifecycleObserver(
    private val mapView: PlaybackMapView,
    private val lifecycle: Lifecycle
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        val state = lifecycle.currentState
        when {
            mapView.destroyed -> {}
            state == Lifecycle.State.DESTROYED -> mapView.destroy()
            else -> mapView.lifecycle.currentState = state
        }
    }
}
