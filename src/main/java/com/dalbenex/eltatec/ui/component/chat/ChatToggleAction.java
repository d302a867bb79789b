/*
 * Asks a two-argument callback to flip an expanded state unless the toggle is locked, passing the
 * inverted state and a constant true.
 */
package com.dalbenex.eltatec.ui.component.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ChatToggleAction implements Function0 {
    public final int mode;
    public final boolean locked;
    public final Function2 callback;
    public final boolean expanded;

    public ChatToggleAction(boolean locked, Function2 callback, boolean expanded, int mode) {
        this.mode = mode;
        this.locked = locked;
        this.callback = callback;
        this.expanded = expanded;
    }

    @Override
    public final Object invoke() {
        // mode has no effect, since case 0 and default share one branch.
        switch (this.mode) {
            case 0:
            default:
                // A locked toggle does nothing; e.g. expanded false and unlocked calls
                // callback(true, true).
                if (!this.locked) {
                    Boolean toggled = !this.expanded;
                    Boolean bool = Boolean.TRUE;
                    this.callback.invoke(toggled, bool);
                }
                return Unit.INSTANCE;
        }
    }
}
