/*
 * Click listener that dismisses the current AppFeedback feedback, whichever view received the
 * click.
 */
package com.dalbenex.eltatec.utils;

import android.view.View;

public final class DismissFeedbackClickListener implements View.OnClickListener {

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AppFeedback.INSTANCE.dismissCurrent();
    }
}
