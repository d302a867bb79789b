/*
 * Clears the shared AppFeedback.currentPopup slot when a dialog is dismissed, but only if that
 * slot still holds the popup this listener was built with.
 */
package com.dalbenex.eltatec.utils;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class AppFeedbackDismissListener implements DialogInterface.OnDismissListener {
    public final Function0 popup;



    public AppFeedbackDismissListener(Function0 popup) {
        this.popup = popup;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        Function0 popup = this.popup;
        
        // The check compares references. A newer popup that took the slot before this dismiss
        // arrived is left in place.
        if (AppFeedback.currentPopup == popup) {
            AppFeedback.currentPopup = null;
        }
    }
}
