/*
 * Lifecycle observer that keeps a login gradient view active only while the given lifecycle is in
 * the RESUMED state.
 */
package com.dalbenex.eltatec.ui.component.login;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final /* synthetic */ class GradientActiveObserver implements LifecycleEventObserver {
    public final /* synthetic */ LoginGradientView view;
    public final /* synthetic */ Lifecycle lifecycle;

    public /* synthetic */ GradientActiveObserver(LoginGradientView loginGradientView, Lifecycle lifecycle) {
        this.view = loginGradientView;
        this.lifecycle = lifecycle;
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        // The event argument is ignored and the stored lifecycle's current state is read instead,
        // so every event resyncs the view: RESUMED gives true, and STARTED or anything lower gives
        // false.
        boolean atLeast = this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        this.view.setActive(atLeast);
    }
}
