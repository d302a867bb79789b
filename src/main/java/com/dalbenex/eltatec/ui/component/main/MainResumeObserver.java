/*
 * Lifecycle observer that tells the main view model when its owner resumes: once it is registered
 * on a lifecycle, each ON_RESUME event calls onActivityResumed.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class MainResumeObserver implements LifecycleEventObserver {
    public final MainViewModel mainViewModel;

    public MainResumeObserver(MainViewModel mainViewModel) {
        this.mainViewModel = mainViewModel;
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        // Every other event, including ON_START and ON_PAUSE, is ignored.
        if (event == Lifecycle.Event.ON_RESUME) {
            this.mainViewModel.onActivityResumed();
        }
    }
}
