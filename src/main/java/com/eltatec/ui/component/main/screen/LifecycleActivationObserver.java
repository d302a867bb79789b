/*
 * Recomputes an on/off switch on every lifecycle event and pushes it to one target. Mode 0 sets
 * effects on an ExperienceShapeLayerController, and mode 1 activates a UnifiedMapLocationProvider.
 * Both require enabled and active, and both read the owner's current state instead of the event.
 */
package com.eltatec.ui.component.main.screen;

public final class LifecycleActivationObserver implements androidx.lifecycle.LifecycleEventObserver {
    public final java.lang.Object target;
    public final boolean enabled;
    public final androidx.lifecycle.LifecycleOwner owner;
    public final boolean active;
    public final int mode;
    /**
     * Mode 0 constructor: the target is switched on only while owner is at least RESUMED.
     */
    public LifecycleActivationObserver(com.eltatec.ui.component.main.screen.ExperienceShapeLayerController controller, boolean enabled, androidx.lifecycle.LifecycleOwner owner, boolean active) {
        super();
        this.mode = 0;
        this.target = controller;
        this.enabled = enabled;
        this.owner = owner;
        this.active = active;
    }
    
    /**
     * Because the state is re-read, a pause turns a mode 0 target off, while a mode 1 target stays
     * on until owner falls below STARTED.
     */
    @java.lang.Override()
    public final void onStateChanged(androidx.lifecycle.LifecycleOwner source, androidx.lifecycle.Lifecycle.Event event) {
        switch (this.mode) {
            case 0: {
                ((com.eltatec.ui.component.main.screen.ExperienceShapeLayerController)this.target).setEffectsEnabled(this.enabled && this.owner.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) && this.active);
                break;
            }
            default: {
                ((com.dalbenex.eltatec.location.UnifiedMapLocationProvider)this.target).setActive(this.enabled && this.active && this.owner.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED));
                break;
            }
        }
    }
    
    /**
     * Mode 1 constructor; active comes before owner here, the reverse of the mode 0 constructor.
     */
    public LifecycleActivationObserver(com.dalbenex.eltatec.location.UnifiedMapLocationProvider provider, boolean enabled, boolean active, androidx.lifecycle.LifecycleOwner owner) {
        super();
        this.mode = 1;
        this.target = provider;
        this.enabled = enabled;
        this.active = active;
        this.owner = owner;
    }
}
