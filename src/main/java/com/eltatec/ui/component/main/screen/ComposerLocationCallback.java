/*
 * Callback that takes a Boolean and a String. On true it stores the String as the composer
 * location in MainViewModel, and in every case it then sets visibleState to false.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposerLocationCallback implements Function2 {
    public final MainViewModel viewModel;
    public final MutableState visibleState;

    public ComposerLocationCallback(MutableState mutableState, MainViewModel mainViewModel) {
        this.viewModel = mainViewModel;
        this.visibleState = mutableState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Auto-unboxing throws NullPointerException if the first argument is null.
        boolean z = (Boolean) obj;
        String str = (String) obj2;
        MainViewModel mainViewModel = this.viewModel;
        if (z) {
            mainViewModel.setComposerLocation(str);
        }
        // Runs on both true and false, so the state is cleared even when no location is stored.
        this.visibleState.setValue(Boolean.FALSE);
        return Unit.INSTANCE;
    }
}
