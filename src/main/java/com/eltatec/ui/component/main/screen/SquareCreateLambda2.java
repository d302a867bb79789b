/*
 * Unlike the other restart lambdas here, it passes changed and defaults to ChannelMenuPopup
 * untouched, without setting bit 0 or calling updateChangedFlags.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;

import java.util.List;

import com.dalbenex.eltatec.ui.component.main.screen.ChannelMenuPopupKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Composable lambda that re-invokes ChannelMenuPopup with the captured arguments (color is the
 * packed menu offset) and the composer from the first argument.
 */
public final class SquareCreateLambda2 implements Function2 {

    public final boolean expanded;

    public final List items;

    public final Function0 onDismiss;

    public final Function1 onSelect;

    public final Function0 onCreate;

    public final long color;

    public final int changed;

    public final int defaults;

    public SquareCreateLambda2(boolean expanded, List items, Function0 onDismiss, Function1 onSelect, Function0 onCreate, long color, int changed, int defaults) {
        this.expanded = expanded;
        this.items = items;
        this.onDismiss = onDismiss;
        this.onSelect = onSelect;
        this.onCreate = onCreate;
        this.color = color;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).getClass();
        // changed goes through as stored, so a captured 6 arrives as 6, not 7; the lambda then
        // returns Unit.
        ChannelMenuPopupKt.ChannelMenuPopup(this.expanded, this.items, this.onDismiss, this.onSelect, this.onCreate, this.color, composer, this.changed, this.defaults);
        return Unit.INSTANCE;
    }
}
