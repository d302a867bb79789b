/*
 * On each lifecycle event it stores whether the stored Lifecycle is currently at least RESUMED as
 * a Boolean in a MutableState. Every kind writes the same value.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.MutableState;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Set;

public final class ResumedStateObserver implements LifecycleEventObserver {
    public final Lifecycle lifecycle;
    public final MutableState state;
    public final int kind;

    public ResumedStateObserver(Lifecycle lifecycle, MutableState mutableState, int kind) {
        this.kind = kind;
        this.lifecycle = lifecycle;
        this.state = mutableState;
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        switch (this.kind) {
            case 0:
                MutableState mutableState = this.state;
                // The event argument is ignored; the current state is read instead. RESUMED is the
                // highest state, so this is true only while resumed; e.g. after ON_PAUSE the state
                // is STARTED and false is written.
                mutableState.setValue(Boolean.valueOf(this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)));
                break;
            case 1:
                Set<String> tokens = ExpressiveContentTextKt.expressiveEffectNames;
                MutableState mutableState2 = this.state;
                mutableState2.setValue(Boolean.valueOf(this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)));
                break;
            default:
                MutableState mutableState3 = this.state;
                mutableState3.setValue(Boolean.valueOf(this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)));
                break;
        }
    }
}
