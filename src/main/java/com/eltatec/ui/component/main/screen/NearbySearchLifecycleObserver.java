/*
 * A lifecycle observer that reruns NearbySearchScreenKt.updateNearbyTracking with the six values
 * captured at construction on every event it receives. Neither the event nor the owner handed to
 * onStateChanged is looked at, and the captured $owner is passed instead.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dalbenex.eltatec.location.AppLocationManager;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;

public final class NearbySearchLifecycleObserver implements LifecycleEventObserver {
   public final boolean $enabled;
   public final AppLocationManager $locationManager;
   public final Object $lockKey;
   public final LifecycleOwner $owner;
   /**
    * A compose state shared with the building composable, passed through so that
    * updateNearbyTracking can read or change it.
    */
   public final MutableState $updateTrigger$delegate;
   public final MainViewModel $viewModel;

   public NearbySearchLifecycleObserver(MainViewModel mainViewModel, Object obj, LifecycleOwner lifecycleOwner, boolean z, AppLocationManager appLocationManager, MutableState mutableState) {
        this.$viewModel = mainViewModel;
        this.$lockKey = obj;
        this.$owner = lifecycleOwner;
        this.$enabled = z;
        this.$locationManager = appLocationManager;
        this.$updateTrigger$delegate = mutableState;
   }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        AppLocationManager appLocationManager = this.$locationManager;
        MutableState mutableState = this.$updateTrigger$delegate;
        NearbySearchScreenKt.updateNearbyTracking(this.$viewModel, this.$lockKey, this.$owner, this.$enabled, appLocationManager, mutableState);
    }
}
