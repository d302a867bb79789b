/*
 * Wraps a no-argument callback so it can be passed where a Function0 is expected, with kind
 * choosing null handling and return value. Kinds 0 to 3 skip a null callback, kinds 4 to 6 call it
 * directly and return Unit, and kind 7 and above call it and return Boolean.TRUE.
 */
package com.eltatec.ui.component.main.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OptionalCallbackAction implements Function0 {
    public final int kind;
    public final Function0 callback;

    public OptionalCallbackAction(Function0 function0, int i) {
        this.kind = i;
        this.callback = function0;
    }

    @Override
    public final Object invoke() {
        Function0 function0 = this.callback;
        switch (kind) {
            case 0:
                if (function0 != null) {
                    function0.invoke();
                }
                return Unit.INSTANCE;
            case 1:
                if (function0 != null) {
                    function0.invoke();
                }
                return Unit.INSTANCE;
            case 2:
                if (function0 != null) {
                    function0.invoke();
                }
                return Unit.INSTANCE;
            case 3:
                if (function0 != null) {
                    function0.invoke();
                }
                return Unit.INSTANCE;
            case 4:
                // From here down there is no null check, so a null callback with kind 4 or higher
                // throws NullPointerException.
                function0.invoke();
                return Unit.INSTANCE;
            case 5:
                function0.invoke();
                return Unit.INSTANCE;
            case 6:
                function0.invoke();
                return Unit.INSTANCE;
            case 7:
                function0.invoke();
                return Boolean.TRUE;
            default:
                function0.invoke();
                return Boolean.TRUE;
        }
    }
}
