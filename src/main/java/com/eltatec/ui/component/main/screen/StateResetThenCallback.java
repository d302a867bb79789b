/*
 * Pairs a state write with a follow-up callback, so that one action both changes a flag and
 * notifies the caller. The two-argument constructor fixes the id at 5, so its instances write
 * FALSE. The three-argument form takes the id from its caller.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Sets $state and then calls $onConfirm, so the callback already sees the new value. Only id 0
 * sets TRUE. Every other id sets FALSE.
 */
public final class StateResetThenCallback implements Function0 {
   public final int $$id;
   public final Function0 $onConfirm;
   public final MutableState $state;

   /**
    * The parameters come state first and then callback, and this overload always gives $$id the
    * value 5.
    */
   public StateResetThenCallback(MutableState mutableState, Function0 function0) {
        this.$$id = 5;
        this.$state = mutableState;
        this.$onConfirm = function0;
   }

   /**
    * The parameter order is reversed from the other constructor, with the callback first, and this
    * overload accepts any id.
    */
   public StateResetThenCallback(Function0 function0, MutableState mutableState, int i) {
        this.$$id = i;
        this.$onConfirm = function0;
        this.$state = mutableState;
   }

    @Override
    public final Object invoke() {
        int i = this.$$id;
        final MutableState mutableState = this.$state;
        Function0 function0 = this.$onConfirm;
        // Ids 1 through 7 and the default branch run identical code.
        switch (i) {
            case 0:
                mutableState.setValue(Boolean.TRUE);
                // If $onConfirm throws, the state write before it has already taken effect and
                // stays in place.
                function0.invoke();
                return Unit.INSTANCE;
            case 1:
                mutableState.setValue(Boolean.FALSE);
                function0.invoke();
                return Unit.INSTANCE;
            case 2:
                mutableState.setValue(Boolean.FALSE);
                function0.invoke();
                return Unit.INSTANCE;
            case 3:
                mutableState.setValue(Boolean.FALSE);
                function0.invoke();
                return Unit.INSTANCE;
            case 4:
                mutableState.setValue(Boolean.FALSE);
                function0.invoke();
                return Unit.INSTANCE;
            case 5:
                mutableState.setValue(Boolean.FALSE);
                function0.invoke();
                return Unit.INSTANCE;
            case 6:
                mutableState.setValue(Boolean.FALSE);
                function0.invoke();
                return Unit.INSTANCE;
            case 7:
                mutableState.setValue(Boolean.FALSE);
                function0.invoke();
                return Unit.INSTANCE;
            default:
                mutableState.setValue(Boolean.FALSE);
                function0.invoke();
                return Unit.INSTANCE;
        }
    }
}
