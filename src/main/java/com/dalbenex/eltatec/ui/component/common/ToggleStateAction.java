/*
 * Flips one boolean MutableState and, when the flip leaves it true, sets the other two to false,
 * so opening one menu collapses the other two. All three selector branches run the same steps; the
 * order in which the states are passed decides which one toggles.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ToggleStateAction implements Function0 {

    // Chooses which state is toggled; the other two are collapsed when it opens.
    public final int selector;
    /**
     * field1 is the state that is flipped; field2 and field3 are only ever set to false.
     */
    public final MutableState field1;
    public final MutableState field2;
    public final MutableState field3;

    public ToggleStateAction(MutableState field1, MutableState field2, MutableState field3, int mode) {
        this.selector = mode;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0 -> {
                MutableState notificationExpanded = this.field1;
                // The value is cast to Boolean and unboxed, so each state must hold a non-null
                // Boolean or the call fails.
                notificationExpanded.setValue(!(Boolean) notificationExpanded.getValue());
                // The state is read again after the write. Closing a menu (true to false) leaves
                // the other two states untouched.
                if ((Boolean) notificationExpanded.getValue()) {
                    this.field2.setValue(false);
                    this.field3.setValue(false);
                }
                return Unit.INSTANCE;
            }
            case 1 -> {
                MutableState interactExpanded = this.field1;
                interactExpanded.setValue(!(Boolean) interactExpanded.getValue());
                if ((Boolean) interactExpanded.getValue()) {
                    this.field2.setValue(false);
                    this.field3.setValue(false);
                }
                return Unit.INSTANCE;
            }
            default -> {
                MutableState communicateExpanded = this.field1;
                communicateExpanded.setValue(!(Boolean) communicateExpanded.getValue());
                if ((Boolean) communicateExpanded.getValue()) {
                    this.field2.setValue(false);
                    this.field3.setValue(false);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
