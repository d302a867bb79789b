/*
 * Restart lambda that re-runs one of two MainActivity composables: kind 0 re-runs
 * MainScreenWithDialog and any other kind re-runs SecurityDialogs.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MainActivityComposeContent implements Function2 {
    public final MainActivity activity;
    public final int kind;
    public final int flags;

    public MainActivityComposeContent(MainActivity activity, int flags, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerObject, Object changed) {
        int kind = this.kind;
        Composer composer = (Composer) composerObject;
        ((Integer) changed).intValue();
        // The flags are computed once, before the switch, so both branches receive the same value:
        // the stored flags with the lowest bit set, passed through updateChangedFlags.
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
        switch (kind) {
            case 0:
                this.activity.MainScreenWithDialog(composer, updatedFlags);
                return Unit.INSTANCE;
            default:
                // Kinds 1 and 2 both restart the security dialogs.
                this.activity.SecurityDialogs(composer, updatedFlags);
                return Unit.INSTANCE;
        }
    }
}
