package com.dalbenex.eltatec.ui.component.common;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Syncs the kept page's lifecycle on any event while it has a pending refresh.
 */
public final class KeptPageLifecycleObserver implements LifecycleEventObserver {
    public final KeptPageLifecycleOwner owner;

    public KeptPageLifecycleObserver(final KeptPageLifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void onStateChanged(
            final LifecycleOwner source,
            final Lifecycle.Event event
    ) {
        // pendingRefresh is read on every event. While it is false, events are ignored and nothing
        // is synced.
        if (this.owner.pendingRefresh) {
            this.owner.syncLifecycleState();
        }
    }
}
