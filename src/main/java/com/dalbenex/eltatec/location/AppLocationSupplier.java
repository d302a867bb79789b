package com.dalbenex.eltatec.location;

import android.content.Context;
import android.os.Build;

import kotlin.jvm.functions.Function0;

/**
 * Lazy supplier over an AppLocationManager. Kind 0 yields a context, and any other kind yields a
 * location source runner.
 */
public final /* synthetic */ class AppLocationSupplier implements Function0 {
    public final /* synthetic */ AppLocationManager manager;
    public final /* synthetic */ int kind;

    public AppLocationSupplier(AppLocationManager appLocationManager, int kind) {
        this.kind = kind;
        this.manager = appLocationManager;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                AppLocationManager appLocationManager = this.manager;
                Context context = appLocationManager.context;
                // From API 30 on, the manager's app context is tagged "user" by createAttributionContext. Older
                // releases get the app context unchanged.
                return Build.VERSION.SDK_INT >= 30 ? context.createAttributionContext("user") : context;
            default:
                // Every kind other than 0 ends up here, not only 1.
                return AppLocationManager.createLocationSourceRunner(this.manager);
        }
    }
}
