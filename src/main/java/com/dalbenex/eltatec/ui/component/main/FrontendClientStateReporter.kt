/*
 * Composable with no UI that keeps MainViewModel's frontend state current. It calls
 * refreshFrontendState whenever the solar theme phase, the UI mode or any location permission or
 * service flag changes, and it wires platform callbacks that call the same method. Each
 * DisposableEffect returns an object that undoes its own registrations when its keys change or
 * when the composable leaves composition.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.IntentFilter
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import com.dalbenex.eltatec.location.rememberAppLocationManager
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController

@Composable
internal fun FrontendClientStateReporter(main: MainViewModel) {
    val context = LocalContext.current
    val locationState by rememberAppLocationManager().state.collectAsState()
    // The first composition refreshes once, and any later change to one of these keys restarts the
    // effect and refreshes again.
    LaunchedEffect(
        SolarThemeController.activePhase,
        LocalConfiguration.current.uiMode,
        locationState.hasUsableLocationPermission,
        locationState.hasPreciseLocationPermission,
        locationState.hasBackgroundLocationPermission,
        locationState.isLocationServiceEnabled
    ) {
        main.refreshFrontendState()
    }
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and ObserverDisposable
    // removes the old one.
    DisposableEffect(main, owner) {
        val observer = MainResumeObserver(main)
        val observerDisposable = ObserverDisposable(owner, observer)
        owner.lifecycle.addObserver(observer)
        observerDisposable
    }
    DisposableEffect(context, main) {
        // Main-looper handler on which the content observer receives callbacks; its queued
        // messages are removed on dispose.
        val handler = Handler(Looper.getMainLooper())
        val locationReceiver = LocationSettingsReceiver(main)
        val settingsObserver = SettingsContentObserver(handler, main)
        val receiverDisposable =
            ReceiverObserverDisposable(context, locationReceiver, settingsObserver, handler)
        // The receiver covers location provider changes and the content observer covers the secure
        // LOCATION_MODE setting. ReceiverObserverDisposable unregisters both, so it must hold
        // these same instances.
        context.registerReceiver(
            locationReceiver,
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        )
        context.contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(Settings.Secure.LOCATION_MODE),
            false,
            settingsObserver
        )
        receiverDisposable
    }
}
