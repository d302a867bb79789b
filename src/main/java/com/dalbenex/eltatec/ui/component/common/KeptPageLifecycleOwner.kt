package com.dalbenex.eltatec.ui.component.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A retained page's [LifecycleOwner], capped to the parent lifecycle: never above it, and only at
 * RESUMED while the page is the active one ([active]); otherwise at most STARTED.
 */
internal class KeptPageLifecycleOwner(internal val parent: Lifecycle, active: Boolean) : LifecycleOwner {
    internal val registry = LifecycleRegistry(this)
    val stateObserver = KeptPageLifecycleObserver(this)

    /** Whether the page may reach RESUMED; a change re-syncs the state only while [pendingRefresh] is set. */
    var active = active
        set(value) {
            // The field is stored first so the re-sync reads the new value.
            field = value
            if (pendingRefresh) syncLifecycleState()
        }

    /** While set, changing [active] re-syncs the lifecycle state at once. */
    @JvmField
    var pendingRefresh = false

    init {
        // Syncs at construction so the owner starts at the capped parent state instead of
        // INITIALIZED.
        syncLifecycleState()
        // Follows the parent from here on, until dispose.
        pendingRefresh = true
        parent.addObserver(stateObserver)
    }

    /** Takes the page's current [active] flag after each composition. */
    fun sync(active: Boolean) {
        this.active = active
    }

    /** Stops following the parent and moves this owner to DESTROYED. */
    fun dispose() = KeptPageLifecycleDisposable(this).dispose()

    /** Re-reads the parent and applies the capped state; a destroyed owner is left as is, and INITIALIZED is never applied. */
    fun syncLifecycleState() {
        // A destroyed owner stays destroyed even if the parent later moves.
        if (registry.currentState == Lifecycle.State.DESTROYED) return
        // Parent RESUMED gives RESUMED when active and STARTED when inactive; parent CREATED gives
        // CREATED either way; an INITIALIZED result leaves the state unchanged.
        registry.currentState = (if (active) minOf(parent.currentState, Lifecycle.State.RESUMED)
            else minOf(parent.currentState, Lifecycle.State.STARTED))
            .takeIf { it != Lifecycle.State.INITIALIZED } ?: return
    }

    override val lifecycle: Lifecycle get() = registry
}
