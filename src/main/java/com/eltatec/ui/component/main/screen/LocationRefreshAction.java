/*
 * A no-argument callback that asks the captured AppLocationManager to refresh its state and then
 * returns Unit.
 */
package com.eltatec.ui.component.main.screen;

import com.dalbenex.eltatec.location.AppLocationManager;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LocationRefreshAction implements Function0 {
   public final int $$id;
   public final AppLocationManager $locationManager;

   public LocationRefreshAction(AppLocationManager appLocationManager, int i) {
        this.$$id = i;
        this.$locationManager = appLocationManager;
   }

    @Override
    public final Object invoke() {
        // All four branches make the same refreshState call, so $$id never changes behaviour. Any
        // int, including a negative one, reaches a refresh.
        switch (this.$$id) {
            case 0:
                this.$locationManager.refreshState();
                return Unit.INSTANCE;
            case 1:
                this.$locationManager.refreshState();
                return Unit.INSTANCE;
            case 2:
                this.$locationManager.refreshState();
                return Unit.INSTANCE;
            default:
                this.$locationManager.refreshState();
                return Unit.INSTANCE;
        }
    }
}
