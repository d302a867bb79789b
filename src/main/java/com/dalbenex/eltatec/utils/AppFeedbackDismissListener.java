package com.dalbenex.eltatec.utils;

import android.content.DialogInterface;

/**
 * Clears the global popup slot when its popup's dialog closes.
 */
public final class AppFeedbackDismissListener implements DialogInterface.OnDismissListener {
    public final ContactMenuAction popup;



    public AppFeedbackDismissListener(ContactMenuAction popup) {
        this.popup = popup;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        ContactMenuAction popup = this.popup;
        
        // The identity check stops a late dismiss of an old popup from clearing a newer popup that
        // has already taken the slot.
        if (AppFeedback.currentPopup == popup) {
            AppFeedback.currentPopup = null;
        }
    }
}
