/*
 * Builds observers that ignore which lifecycle event fired and re-read the owner's current state,
 * checking whether it is at least STARTED.
 */
package com.eltatec.ui.component.main.screen

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import kotlin.jvm.internal.Ref

/**
 * Enabled and started go separately to the view model.
 */
internal fun planetLocationObserver(owner: LifecycleOwner, locationManager: AppLocationManager, viewModel: PlanetViewModel, enabled: Boolean) = LifecycleEventObserver { _, _ ->
    viewModel.updateLocationTracking(locationManager, enabled, owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
}

/**
 * Here enabled is combined with started before the call; handled passes through unchanged.
 */
internal fun squareCreateObserver(enabled: Boolean, owner: LifecycleOwner, handled: Ref.BooleanRef, viewModel: MainViewModel) = LifecycleEventObserver { _, _ ->
    updateSessionBusy(handled, viewModel, enabled && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
}
