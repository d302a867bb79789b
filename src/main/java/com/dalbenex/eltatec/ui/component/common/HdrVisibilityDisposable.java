package com.dalbenex.eltatec.ui.component.common;

import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

/**
 * Ends an HDR effect: unregisters the exact observer and listener it registered and releases the
 * window's lease for the token.
 */
public final class HdrVisibilityDisposable implements DisposableEffectResult {
    public final Lifecycle lifecycle;
    public final LifecycleEventObserver lifecycleObserver;
    public final ViewTreeObserver viewTreeObserver;
    public final ViewTreeObserver.OnPreDrawListener preDrawListener;
    public final Window window;
    public final Object token;

    public HdrVisibilityDisposable(
            Lifecycle lifecycle,
            LifecycleEventObserver lifecycleObserver,
            ViewTreeObserver viewTreeObserver,
            ViewTreeObserver.OnPreDrawListener preDrawListener,
            Window window,
            Object token
    ) {
        this.lifecycle = lifecycle;
        this.lifecycleObserver = lifecycleObserver;
        this.viewTreeObserver = viewTreeObserver;
        this.preDrawListener = preDrawListener;
        this.window = window;
        this.token = token;
    }

    @Override
    public final void dispose() {
        this.lifecycle.removeObserver(this.lifecycleObserver);
        // Removing a listener from an observer that died with its view throws.
        if (this.viewTreeObserver.isAlive()) {
            this.viewTreeObserver.removeOnPreDrawListener(this.preDrawListener);
        }
        if (this.window != null) {
            HdrWindows.INSTANCE.setHdrLease(this.window, this.token, false);
        }
    }
}
