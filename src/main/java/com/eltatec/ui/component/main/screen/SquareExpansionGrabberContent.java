/*
 * Stores the seven arguments of a SquareExpansionGrabber call. When invoked with a composer, it
 * calls SquareExpansionGrabber again with the same index, callback, expansion, enabled flag and
 * action.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SquareExpansionGrabberContent implements Function2 {
    public final int index;
    public final Function1 callback;
    public final SquareInteractiveExpansion expansion;
    public final boolean enabled;
    public final Function0 action;
    public final int changed;
    public final int defaults;

    public SquareExpansionGrabberContent(int index, Function1 function1, SquareInteractiveExpansion squareInteractiveExpansion, boolean enabled, Function0 function0, int changed, int defaults) {
        this.index = index;
        this.callback = function1;
        this.expansion = squareInteractiveExpansion;
        this.enabled = enabled;
        this.action = function0;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlagsInt) {
        Composer composer2 = (Composer) composer;
        ((Integer) changedFlagsInt).intValue();
        // changed gains its lowest bit before updateChangedFlags; for example, 2 becomes 3.
        // defaults is forwarded as stored, and the incoming flags value is unboxed but otherwise
        // unused.
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
        // All stored values are final, so each invocation repeats the same call apart from the
        // composer.
        SquareExpansionControlKt.SquareExpansionGrabber(this.index, this.callback, this.expansion, this.enabled, this.action, composer2, updatedFlags, this.defaults);
        return Unit.INSTANCE;
    }
}
