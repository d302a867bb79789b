/*
 * Lifecycle observer that, on every event, recomputes whether location tracking should run and
 * passes that decision and the AppLocationManager to the planet view model. The decision comes
 * from the current lifecycle state of lifecycleActivity, not from the event or owner it receives,
 * so tracking is on only while that activity is STARTED or RESUMED.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dalbenex.eltatec.location.AppLocationManager;

public final class LocationStateObserver implements LifecycleEventObserver {

    public final AppLocationManager locationManager;

    public final MainActivity activity;

    /**
     * Its lifecycle is the one read for the decision; it may be a different object from activity,
     * whose view model receives the result.
     */
    public final MainActivity lifecycleActivity;

    public LocationStateObserver(
            AppLocationManager appLocationManager, MainActivity mainActivity,
            MainActivity lifecycleActivity) {
        this.activity = mainActivity;
        this.locationManager = appLocationManager;
        this.lifecycleActivity = lifecycleActivity;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        PlanetViewModel planetViewModel = this.activity.getPlanetViewModel();
        Lifecycle.State currentState = this.lifecycleActivity.getLifecycle().getCurrentState();
        // Called on every event, including ones that leave the decision unchanged, so
        // updateLocationTracking may receive the same boolean several times in a row.
        planetViewModel.updateLocationTracking(this.locationManager, currentState.isAtLeast(Lifecycle.State.STARTED));
    }
}
