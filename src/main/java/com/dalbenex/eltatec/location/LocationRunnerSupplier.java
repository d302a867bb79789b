package com.dalbenex.eltatec.location;

import android.content.Context;
import android.os.Build;

import kotlin.jvm.functions.Function0;

/**
 * Lazy supplier for a LocationSourceRunner. Kind 0 yields a context, and any other kind yields the
 * runner's location manager.
 */
public final /* synthetic */ class LocationRunnerSupplier implements Function0 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ LocationSourceRunner runner;

    public /* synthetic */ LocationRunnerSupplier(LocationSourceRunner runner, int kind) {
        this.kind = kind;
        this.runner = runner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                LocationSourceRunner runner = this.runner;
                Context context = runner.context;
                // From API 30 on, the runner's context is tagged "user" by createAttributionContext. Older releases get
                // it unchanged.
                return Build.VERSION.SDK_INT >= 30 ? context.createAttributionContext("user") : context;
            default:
                return LocationSourceRunner.fetchLocationManager(this.runner);
        }
    }
}
