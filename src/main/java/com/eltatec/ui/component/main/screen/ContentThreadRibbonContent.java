/*
 * Callback that redraws the ribbon actions of a content thread, using the composer Compose passes
 * in. Whatever kind holds, it makes the same call with the captured thread, so kind does not
 * change the result.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ContentThreadRibbonContent implements Function2 {
    public final int changedBits;
    public final NavigationDestination.ContentThread thread;
    public final int kind;

    public ContentThreadRibbonContent(NavigationDestination.ContentThread contentThread, int i, int i2) {
        this.kind = i2;
        this.thread = contentThread;
        this.changedBits = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The int that arrives with the composer is read and dropped, and the captured changedBits
        // is forwarded in its place.
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        switch (this.kind) {
            case 0:
                // changedBits | 1 sets the lowest bit before updateChangedFlags runs, so for
                // example 4 becomes 5.
                UnreadCommentsScreenKt.ContentThreadRibbonActions(this.thread, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            case 1:
                UnreadCommentsScreenKt.ContentThreadRibbonActions(this.thread, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            default:
                UnreadCommentsScreenKt.ContentThreadRibbonActions(this.thread, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
        }
    }
}
