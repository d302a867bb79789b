/*
 * Mirrors whether a lifecycle is resumed into a Compose boolean state.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class LifecycleResumeObserver implements LifecycleEventObserver {
    public final MutableState stateHolder;

    public LifecycleResumeObserver(MutableState stateHolder) {
        this.stateHolder = stateHolder;
    }

    /**
     * Only ON_RESUME and ON_PAUSE change the state; ON_START, ON_STOP and every other event leave
     * the last value, so the holder keeps its initial value until the first resume.
     */
    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            this.stateHolder.setValue(true);
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            this.stateHolder.setValue(false);
        }
    }
}
