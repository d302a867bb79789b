/*
 * Ties a view's pre-draw pass to HdrImagesKt.updateHdrWindowState, returning true after each
 * update. Each call forwards the same five captured references in a fixed order: view, window,
 * state holder, lifecycle, extra.
 */
package com.dalbenex.eltatec.ui.component.common;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.compose.runtime.MutableState;
import androidx.lifecycle.Lifecycle;

/**
 * Re-evaluates the window's HDR state before each draw and never cancels the draw.
 */
public final class HdrPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final Lifecycle lifecycle;
    public final View view;
    public final Window window;
    /**
     * Untyped value passed through as the last argument of updateHdrWindowState; this class never
     * reads it.
     */
    public final Object extra;
    public final MutableState stateHolder;

    public HdrPreDrawListener(
            final View view,
            final Window window,
            MutableState state,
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
    public final boolean onPreDraw() {
        HdrImagesKt.updateHdrWindowState(this.view, this.window, this.stateHolder, this.lifecycle, this.extra);
        return true;
    }
}
