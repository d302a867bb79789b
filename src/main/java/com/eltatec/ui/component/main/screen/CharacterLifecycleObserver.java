/*
 * Pushes the scene's visibility on every lifecycle change, combining a fixed visible flag with
 * whether owner is currently resumed.
 */
package com.eltatec.ui.component.main.screen;

public final class CharacterLifecycleObserver implements androidx.lifecycle.LifecycleEventObserver {
    public final com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterScene scene;
    public final boolean visible;
    public final androidx.lifecycle.LifecycleOwner owner;
    public CharacterLifecycleObserver(com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterScene scene, boolean visible, androidx.lifecycle.LifecycleOwner owner) {
        super();
        this.scene = scene;
        this.visible = visible;
        this.owner = owner;
    }
    
    /**
     * Neither source nor event is read. The state of owner is looked up afresh, so any event that
     * leaves owner below RESUMED passes false as the second argument.
     */
    @java.lang.Override()
    public final void onStateChanged(androidx.lifecycle.LifecycleOwner source, androidx.lifecycle.Lifecycle.Event event) {
        boolean isAtLeast = this.owner.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED);
        this.scene.updateVisibility(this.visible, isAtLeast);
    }
}
