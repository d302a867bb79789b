/*
 * Serves as the Compose restart lambda for EventShareHost. When invoked with a Composer, it calls
 * EventShareHost again with the main and planet view models and the content callback captured at
 * construction. The flags it passes on come from the stored changedFlags, not from invoke's second
 * argument.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class EventShareHostContent implements Function2 {
    public final int kind;
    public final MainViewModel mainViewModel;
    public final PlanetViewModel planetViewModel;
    public final Function0 content;
    public final int changedFlags;

    public EventShareHostContent(MainViewModel mainViewModel, PlanetViewModel planetViewModel, Function0 content, int changedFlags, int kind) {
        this.kind = kind;
        this.mainViewModel = mainViewModel;
        this.planetViewModel = planetViewModel;
        this.content = content;
        this.changedFlags = changedFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerObject, Object changed) {
        int kind = this.kind;
        Composer composer = (Composer) composerObject;
        ((Integer) changed).intValue();
        // All three branches make the same call, so the value of kind does not change what runs.
        switch (kind) {
            case 0:
                // ORing in 1 sets the lowest bit of the stored flags before updateChangedFlags
                // normalises them, which is the pattern Compose uses when re-running a composable
                // from its restart scope.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                EventShareHostKt.EventShareHost(this.mainViewModel, this.planetViewModel, this.content, composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 1:
                int updateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                EventShareHostKt.EventShareHost(this.mainViewModel, this.planetViewModel, this.content, composer, updateChangedFlags2);
                return Unit.INSTANCE;
            default:
                int updateChangedFlags3 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                EventShareHostKt.EventShareHost(this.mainViewModel, this.planetViewModel, this.content, composer, updateChangedFlags3);
                return Unit.INSTANCE;
        }
    }
}
