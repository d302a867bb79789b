/*
 * On disposal, releases the route playback and cancels its timeout, but only when this effect's
 * session id and owner pair still match the PlanetViewModel's current playback.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import androidx.compose.runtime.DisposableEffectResult
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel

class RoutePlaybackDisposable(
    private val sessionId: String?,
    private val planetViewModel: PlanetViewModel,
    private val ownerName: String,
    private val timestamp: Long
) : DisposableEffectResult {
    override fun dispose() {
        val s =
            sessionId ?: return
        val owner = ownerName to timestamp
        if (planetViewModel.routePlayback.sessionId == s && planetViewModel.routePlayback.owner == owner) {
            planetViewModel.routePlaybackTimeout?.cancel()
            planetViewModel.routePlaybackTimeout = null
            planetViewModel.routePlayback.release(owner, s)
        }
    }
}
