/*
 * Reacts to lifecycle events in one of two ways, chosen by mode. Mode 0 acquires or releases
 * location tracking for the SquareLocationPicker consumer, and any other mode writes into a
 * Compose state whether a lifecycle is at least started. Both read the current state of the stored
 * owner, not the event or the owner passed in.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dalbenex.eltatec.location.AppLocationManager;
import com.dalbenex.eltatec.location.LocationConsumer;
import com.dalbenex.eltatec.location.LocationTrackingMode;

public final class LocationLifecycleObserver2 implements LifecycleEventObserver {
    public final int mode;
    public final Object owner;
    public final Object target;

    public LocationLifecycleObserver2(Object owner, Object target, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        switch (mode) {
            // Runs on every event, so acquire may be called several times in a row while the owner
            // stays started.
            case 0: {
                // Track location only while the picker's owner is at least started
                if (((LifecycleOwner) this.owner).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    ((AppLocationManager) this.target).acquire(LocationConsumer.SquareLocationPicker, LocationTrackingMode.AcquireBestAvailable);
                } else {
                    ((AppLocationManager) this.target).release(LocationConsumer.SquareLocationPicker);
                }
                return;
            }
            default: {
                ((MutableState) this.target).setValue(((Lifecycle) this.owner).getCurrentState().isAtLeast(Lifecycle.State.STARTED));
                return;
            }
        }
    }
}
