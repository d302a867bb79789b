/*
 * Kotlin function object that handles results of two Play Services location requests made by
 * LocationSourceRunner, with the kind field chosen by the constructor used. Kind 0 handles a
 * current-location request bound to a CancellationTokenSource, and kind 1 handles a cached
 * last-location request bound to a FusedLocationProviderClient.
 */
package com.dalbenex.eltatec.location;

import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.dalbenex.eltatec.utils.LocationSnapshotSource;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final /* synthetic */ class LocationResultCallback implements Function1 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ LocationSourceRunner runner;
    public final /* synthetic */ long callbackRun;
    /**
     * Holds the token source for kind 0 or the client for kind 1. It is compared by identity
     * against the runner's current one so that stale results are dropped.
     */
    public final /* synthetic */ Object source;

    // Constructor for CancellationTokenSource
    public LocationResultCallback(LocationSourceRunner runner, CancellationTokenSource source, long callbackRun) {
        this.kind = 0;
        this.runner = runner;
        this.source = source;
        this.callbackRun = callbackRun;
    }

    // Constructor for FusedLocationProviderClient
    public LocationResultCallback(LocationSourceRunner runner, long callbackRun, FusedLocationProviderClient client) {
        this.kind = 1;
        this.runner = runner;
        this.callbackRun = callbackRun;
        this.source = client;
    }

    @Override
    public final Object invoke(Object result) {
        switch (this.kind) {
            case 0:
                CancellationTokenSource cancellationTokenSource = (CancellationTokenSource) this.source;
                Location location = (Location) result;
                LocationSourceRunner runner = this.runner;
                // Only the request still registered on the runner is handled. A result from a
                // replaced or cleared token source is ignored.
                if (runner.currentRequestSource == cancellationTokenSource) {
                    long currentRun = this.callbackRun;
                    if (location != null) {
                        runner.receive$app_release(location, LocationSnapshotSource.FRESH, currentRun, "gms-current");
                    } else {
                        // A null current location is reported to the runner as a failure, with no
                        // exception attached.
                        runner.onGmsFailure$app_release("current empty", currentRun, null);
                    }
                    // Clearing the token after either outcome marks the request done, so a later
                    // delivery for the same source is ignored.
                    runner.currentRequestSource = null;
                }
                return Unit.INSTANCE;
            default:
                FusedLocationProviderClient fusedLocationProviderClient = (FusedLocationProviderClient) this.source;
                Location location2 = (Location) result;
                LocationSourceRunner runner2 = this.runner;
                long cacheRun = this.callbackRun;
                if (location2 == null) {
                    // An empty cache is only logged, and unlike the current request it is not
                    // reported as a failure.
                    runner2.logState$app_release("gms cache_empty callbackRun=" + cacheRun);
                }
                // The cached fix is delivered only while the runner still uses this same client,
                // so results from a replaced client are dropped.
                if (runner2.gmsClient == fusedLocationProviderClient && location2 != null) {
                    runner2.receive$app_release(location2, LocationSnapshotSource.SYSTEM_LAST, cacheRun, "gms-cache");
                }
                return Unit.INSTANCE;
        }
    }
}
