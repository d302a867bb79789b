/*
 * Collects three sheet- and navigation-related actions behind one no-argument callback, storing
 * their inputs in untyped slots that each branch casts back. Variant 0 raises a boolean flag and
 * then launches a sheet hide on a coroutine scope. Variant 1 runs a supplied callback and then
 * reports a navigation destination to the view model. Variant 2 clears a visibility flag and then
 * selects a channel. The generic constructor lets a caller pair any variant with any objects, so
 * the argument types must match that variant's casts or invoke throws ClassCastException.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.material.ModalBottomSheetState;
import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.data.model.Channel;
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineScope;

public final class SheetCommandAction implements Function0<Unit> {
    public final int variant;

    public final Object first;

    public final Object third;

    public final Object second;

    /**
     * Fixes variant 2 and maps its arguments to the slots: view model to first, visibility state
     * to second, channel to third.
     */
    public SheetCommandAction(MutableState visibleState, Channel channel, MainViewModel mainViewModel) {
        this.variant = 2;
        this.first = mainViewModel;
        this.third = channel;
        this.second = visibleState;
    }

    /**
     * The argument order is first, variant, second, third; it does not match the slot order of the
     * other constructor.
     */
    public SheetCommandAction(Object first, int variant, Object second, Object third) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Unit invoke() {
        switch (this.variant) {
            case 0:
                CoroutineScope coroutineScope = (CoroutineScope) this.first;
                MutableState<Boolean> mutableState = (MutableState<Boolean>) this.second;
                ModalBottomSheetState modalBottomSheetState = (ModalBottomSheetState) this.third;
                // The flag is written before the hide coroutine is launched, so anything that
                // reads it during the hide already sees true.
                mutableState.setValue(Boolean.TRUE);
                // The block hides the sheet; the set flag makes the hide play its feedback.
                SheetHideSuspendLambda block = new SheetHideSuspendLambda(modalBottomSheetState);
                BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
                return Unit.INSTANCE;

            case 1:
                Function0 function0 = (Function0) this.first;
                MainViewModel mainViewModel = (MainViewModel) this.second;
                NavigationDestination navigationDestination = (NavigationDestination) this.third;

                // The supplied callback runs before the destination is selected, so any effects it
                // has happen first.
                function0.invoke();
                mainViewModel.onDestinationSelected(navigationDestination);
                return Unit.INSTANCE;

            default:
                MainViewModel mainViewModel2 = (MainViewModel) this.first;
                Channel channel = (Channel) this.third;
                ((MutableState) this.second).setValue(Boolean.FALSE);
                // The visibility flag has already been cleared when selectChannel runs; the true
                // argument is passed on unchanged.
                mainViewModel2.selectChannel(channel, true);
                return Unit.INSTANCE;
        }
    }
}
