/*
 * Click action bound to a LoginViewModel: kinds 0 to 3 each select the step one higher than the
 * kind, and any other kind accepts the terms instead.
 */
package com.dalbenex.eltatec.ui.component.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final /* synthetic */ class LoginStepAction implements Function0 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ LoginViewModel viewModel;

    public /* synthetic */ LoginStepAction(LoginViewModel viewModel, int step) {
        this.kind = step;
        this.viewModel = viewModel;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Example: kind 2 calls selectStep(3), while kind 4 or a negative kind falls through to
        // acceptTerms.
        switch (this.kind) {
            case 0:
                this.viewModel.selectStep(1);
                return Unit.INSTANCE;
            case 1:
                this.viewModel.selectStep(2);
                return Unit.INSTANCE;
            case 2:
                this.viewModel.selectStep(3);
                return Unit.INSTANCE;
            case 3:
                this.viewModel.selectStep(4);
                return Unit.INSTANCE;
            default:
                this.viewModel.acceptTerms();
                return Unit.INSTANCE;
        }
    }
}
