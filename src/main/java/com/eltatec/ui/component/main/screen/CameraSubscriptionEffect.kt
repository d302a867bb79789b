/*
 * Serves as a DisposableEffect body that places the avatar puck and keeps the placement updated as
 * the map camera moves. It first computes a placement through updateAvatarPuckPlacement. Then,
 * only when active and a MapView is set, it subscribes a PlanetCameraCallback built from the same
 * arguments to camera changes. Disposing the effect cancels that subscription.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mapbox.common.Cancelable
import com.dalbenex.eltatec.location.AppLocationState
import com.mapbox.maps.MapView

private class CameraSubscriptionEffect(
    private val active: Boolean,
    private val latitude: Double,
    private val longitude: Double,
    private val zoom: Float,
    private val bearing: Float,
    private val cameraState: MutableState<AvatarPuckPlacement?>,
    private val mapViewState: MutableState<MapView?>,
    private val targetState: State<AppLocationState>,
    private val headingState: MutableFloatState,
    private val followState: State<Int>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // This runs before subscribing and regardless of active, so the placement reflects the
        // current inputs before any camera event arrives.
        updateAvatarPuckPlacement(
            active,
            latitude,
            longitude,
            zoom,
            bearing,
            cameraState,
            mapViewState,
            targetState,
            headingState,
            followState,
        )
        // The result is null when the effect is inactive or when no map view or map is available
        // yet. Nothing here retries later, so a subscription only happens when the effect
        // restarts.
        val cancelable: Cancelable? = if (active) {
            mapViewState.value
                ?.mapboxMap
                ?.subscribeCameraChanged(
                    PlanetCameraCallback(
                        active,
                        latitude,
                        longitude,
                        zoom,
                        bearing,
                        cameraState,
                        mapViewState,
                        targetState,
                        headingState,
                        followState,
                    )
                )
        } else {
            null
        }
        // Cancelling on dispose stops the callback from updating these states after the effect
        // leaves composition or its keys change.
        return scope.onDispose { cancelable?.cancel() }
    }
}
