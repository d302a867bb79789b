/*
 * Click action that runs one MainViewModel operation on a stored code, chosen by kind. The
 * operations are: select the code, resolve it, open a user profile, fetch content through
 * UnifiedContentService, or open content. The two-argument constructor fixes kind 5, which falls
 * to the default branch. The three-argument constructor takes the kind from the caller.
 */
package com.eltatec.ui.component.main.screen;

import com.dalbenex.eltatec.data.websocket.service.UnifiedContentService;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MainViewModelStringAction implements Function0 {
    // Selects which action invoke() runs.
    public final int kind;
    public final String code;
    public final MainViewModel viewModel;

    public MainViewModelStringAction(MainViewModel mainViewModel, String str) {
        this.kind = 5;
        this.code = str;
        this.viewModel = mainViewModel;
    }

    @Override
    public final Object invoke() {
        MainViewModel mainViewModel = this.viewModel;
        String targetUserCode = this.code;
        switch (this.kind) {
            case 0:
                // Kinds 0 and 2 make the same call, both passing true.
                mainViewModel.selectCode(targetUserCode, true);
                return Unit.INSTANCE;
            case 1:
                // The only branch that returns resolveCode's result instead of Unit.
                return mainViewModel.resolveCode(targetUserCode);
            case 2:
                mainViewModel.selectCode(targetUserCode, true);
                return Unit.INSTANCE;
            case 3:
                mainViewModel.openUserProfile(targetUserCode);
                return Unit.INSTANCE;
            case 4:
                UnifiedContentService service = mainViewModel.getUnifiedContentService$app_release();
                // Throws NullPointerException here if the service is null, before getContent runs.
                service.getClass();
                service.getContent(targetUserCode);
                return Unit.INSTANCE;
            default:
                // This branch ignores a null code. No other branch checks for null.
                if (targetUserCode != null) {
                    mainViewModel.openContent(targetUserCode);
                }
                return Unit.INSTANCE;
        }
    }

    public MainViewModelStringAction(MainViewModel mainViewModel, String str, int i) {
        this.kind = i;
        this.viewModel = mainViewModel;
        this.code = str;
    }
}
