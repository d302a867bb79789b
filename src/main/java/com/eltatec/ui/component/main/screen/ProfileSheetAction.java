package com.eltatec.ui.component.main.screen;

import android.content.Context;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

/**
 * Sheet click handler that hides the sheet, then calls exportProfileCard with the captured
 * scope, launcher, context and result state. Variant 0 passes false and any other value passes
 * true.
 */
public final class ProfileSheetAction implements Function0 {
    // Selects which option (false or true) is passed on.
    public final int variant;
    public final MutableState sheetVisibleState;
    public final MainViewModel viewModel;
    public final CoroutineScope scope;
    public final MutableState launcherState;
    public final Context context;
    public final MutableState resultState;

    public ProfileSheetAction(MutableState sheetVisibleState, MainViewModel viewModel, CoroutineScope scope,
            MutableState launcherState, Context context, MutableState resultState, int variant) {
        this.variant = variant;
        this.sheetVisibleState = sheetVisibleState;
        this.viewModel = viewModel;
        this.scope = scope;
        this.launcherState = launcherState;
        this.context = context;
        this.resultState = resultState;
    }

    @Override
    public final Object invoke() {
        switch (variant) {
            case 0:
                // In both branches the sheet is hidden before the option handler runs.
                sheetVisibleState.setValue(false);
                ProfileScreenKt.exportProfileCard(viewModel, scope, launcherState, context, resultState, false);
                return Unit.INSTANCE;
            default:
                sheetVisibleState.setValue(false);
                ProfileScreenKt.exportProfileCard(viewModel, scope, launcherState, context, resultState, true);
                return Unit.INSTANCE;
        }
    }
}
