/*
 * Waits the given number of milliseconds, records elapsedRealtime as the model's last camera
 * update, then applies the planet map camera; the scope argument is unused.
 */
package com.dalbenex.eltatec.ui.component.main

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class PlanetMapCameraUpdate(
    private val wait: Long,
    private val model: MainViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(wait)
        model.lastCameraUpdate = SystemClock.elapsedRealtime()
        model.applyPlanetMapCamera()
    }
}
