/*
 * Consumer for a platform current-location request stored in the runner's activeSignals map under
 * a key. It acts only if the map still holds this exact CancellationSignal for that key and the
 * run started at startTime is still active. In that case it delivers a non-null fix as fresh, logs
 * an empty one, and removes the key.
 */
package com.dalbenex.eltatec.location;

import android.location.Location;
import android.os.CancellationSignal;

import com.dalbenex.eltatec.utils.LocationSnapshotSource;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

public final /* synthetic */ class LocationSignalCallback implements Consumer {
    public final /* synthetic */ LocationSourceRunner runner;
    public final /* synthetic */ String key;
    public final /* synthetic */ CancellationSignal signal;
    public final /* synthetic */ long startTime;

    public /* synthetic */ LocationSignalCallback(LocationSourceRunner runner, String key, CancellationSignal signal, long startTime) {
        this.runner = runner;
        this.key = key;
        this.signal = signal;
        this.startTime = startTime;
    }

    @Override
    public final void accept(Object result) {
        Location location = (Location) result;
        LocationSourceRunner locationSourceRunner = this.runner;
        LinkedHashMap signals = locationSourceRunner.activeSignals;
        String key = this.key;
        if (signals.get(key) == this.signal) {
            long startTime = this.startTime;
            if (locationSourceRunner.isRunActive$app_release(startTime)) {
                if (location != null) {
                    locationSourceRunner.receive$app_release(location, LocationSnapshotSource.FRESH, startTime, key);
                } else {
                    locationSourceRunner.logState$app_release(key + " current empty");
                }
                // Removal happens only inside the active-run branch, so a result for an inactive
                // run leaves its entry in the map.
                locationSourceRunner.activeSignals.remove(key);
            }
        }
    }
}
