/*
 * Runs HdrImagesKt.updateHdrWindowState with the captured view, window, state holder, lifecycle
 * and extra object. The event and owner passed to onStateChanged are ignored, so every event
 * triggers the same update.
 */
package com.dalbenex.eltatec.ui.component.common;

import android.view.View;
import android.view.Window;

import androidx.compose.runtime.MutableState;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Re-evaluates the window's HDR state on every lifecycle event.
 */
public final class HdrWindowLifecycleObserver implements LifecycleEventObserver {
    /**
     * Stored at construction and passed on; it is not taken from the owner argument of
     * onStateChanged.
     */
    public final Lifecycle lifecycle;
    public final View view;
    public final Window window;
    public final Object extra;
    public final MutableState stateHolder;

    public HdrWindowLifecycleObserver(
            final View view,
            final Window window,
            final MutableState state,
            final Lifecycle lifecycle,
            final Object extra
    ) {
        this.lifecycle = lifecycle;
        this.view = view;
        this.window = window;
        this.extra = extra;
        this.stateHolder = state;
    }

    @Override
    public final void onStateChanged(
            final LifecycleOwner owner,
            final Lifecycle.Event event
    ) {
        HdrImagesKt.updateHdrWindowState(this.view, this.window, this.stateHolder, this.lifecycle, this.extra);
    }
}
