/*
 * Shows a message by passing the current activity and the message to a caller-supplied action. It
 * falls back to AppFeedback's fallback toast when no usable activity exists or when the window
 * rejects the action.
 */
package com.dalbenex.eltatec.utils;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.Toast;

import kotlin.jvm.functions.Function2;

public final class ShowToastRunnable implements Runnable {
    public final String message;
    /**
     * Receives the activity and the message, in that order.
     */
    public final Function2 action;



    public ShowToastRunnable(String message, Function2 action) {
        this.message = message;
        this.action = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Activity activity;
        Function2 action = this.action;
        AppFeedback appFeedback = AppFeedback.INSTANCE;
        // Clears any earlier popup and toast before showing anything, so that only one piece of
        // feedback is visible at a time.
        appFeedback.dismissCurrent();
        Toast toast = AppFeedback.currentToast;
        if (toast != null) {
            toast.cancel();
        }
        AppFeedback.currentToast = null;
        Activity topActivity = AppFeedback.currentActivityRef.get();
        // Only an activity that is still alive, meaning neither finishing nor destroyed, is kept.
        if (topActivity == null || topActivity.isFinishing() || topActivity.isDestroyed()) {
            activity = null;
        } else {
            activity = topActivity;
        }
        String message = this.message;
        // A decor view that is not attached has no window to show in, so the fallback toast is
        // used instead.
        if (activity == null || !activity.getWindow().getDecorView().isAttachedToWindow()) {
            AppFeedback.showFallbackToast(message);
            return;
        }
        try {
            action.invoke(activity, message);
        } catch (WindowManager.BadTokenException unused) {
            appFeedback.dismissCurrent();
            AppFeedback.showFallbackToast(message);
        }
    }
}
