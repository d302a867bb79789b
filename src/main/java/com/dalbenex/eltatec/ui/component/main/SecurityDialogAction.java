package com.dalbenex.eltatec.ui.component.main;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Button actions of the security dialog, selected by {@code variant}. */
public final class SecurityDialogAction implements Function0 {
    public final int variant;
    public final MainActivity.SecurityDialogState state;
    public final MainActivity activity;

    public SecurityDialogAction(MainActivity.SecurityDialogState securityDialogState, MainActivity mainActivity, int variant) {
        this.variant = variant;
        this.state = securityDialogState;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        // Variant 0 is the dialog's dismiss request: only a warning closes, a blocking dialog stays.
        // Every other variant is the confirm button's close-or-dismiss path below.
        switch (this.variant) {
            case 0:
                if (!this.state.getBlocking()) {
                    this.activity.securityDialogState.setValue(null);
                }
                return Unit.INSTANCE;
            default:
                // A blocking dialog closes the app, any other one is just dismissed.
                if (this.state.getBlocking()) {
                    this.activity.finishAffinity();
                } else {
                    // Clearing the observed state to null leaves no dialog state pending.
                    this.activity.securityDialogState.setValue(null);
                }
                return Unit.INSTANCE;
        }
    }
}
