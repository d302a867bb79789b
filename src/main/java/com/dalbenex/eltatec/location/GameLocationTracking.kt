/*
 * Decides whether the game may sample locations and whether the foreground GameLocationService
 * should run. Each time the game demand, the manager state or the service's running flag changes,
 * the collector re-checks consent, permission and location services. It starts the service only
 * while in the foreground, and stops it only if this instance started it. The result is published
 * through canSample, which the job keeps updated for as long as its scope is alive.
 */
package com.dalbenex.eltatec.location

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import com.dalbenex.eltatec.service.GameLocationService
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class GameLocationTracking(
    private val context: Context,
    val manager: AppLocationManager,
    scope: CoroutineScope,
    demand: Flow<GameLocationDemand>
) {
    /**
     * Set when this instance requested a service start. It blocks repeat start requests on later
     * emissions and marks the service as ours to stop.
     */
    private var serviceStarted = false
    /**
     * Foreground value from the previous emission, used to detect a background-to-foreground
     * transition.
     */
    private var wasForeground = false
    var canSample: Boolean = false
        private set

    /**
     * Collection runs until the given scope or this job is cancelled. combine waits until each of
     * the three flows has emitted once.
     */
    val job: Job = scope.launch {
        combine(demand, manager.state, GameLocationService.running) { demand, state, running ->
            Triple(demand, state, running)
        }.collect { (demand, state, running) ->
            val permissionAllowed = state.isPrivacyPolicyAgreed &&
                state.hasUsableLocationPermission &&
                state.isLocationServiceEnabled
            val shouldTrack = demand.active && permissionAllowed
            // On returning to the foreground with the service not running (it stopped while in the
            // background), the flag is cleared so the start below is attempted again.
            if (demand.foreground && !wasForeground && !running) {
                serviceStarted = false
            }
            wasForeground = demand.foreground
            if (!shouldTrack) {
                // Without tracking demand, sampling is still allowed while the game is in the
                // foreground and permission holds, but never from the background.
                canSample = permissionAllowed && demand.foreground
                if (serviceStarted) {
                    serviceStarted = false
                    context.stopService(Intent(context, GameLocationService::class.java))
                }
                return@collect
            }
            // Set before the call, so a start that throws is not retried until the next foreground
            // transition while the service is down.
            if (demand.foreground && !serviceStarted) {
                serviceStarted = true
                runCatching {
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, GameLocationService::class.java)
                    )
                }.onFailure { failure ->
                    LocationDiagnostics.log(
                        "game",
                        "service_start_failed",
                        "error=${failure::class.java.simpleName}"
                    )
                }
            }
            // Sampling needs either the foreground or a running service. If the start failed and
            // the game is in the background, this is false.
            canSample = demand.foreground || running
        }
    }
}
