/*
 * Runnable that makes the shared AppFeedback instance dismiss whatever feedback it is showing now.
 */
package com.dalbenex.eltatec.utils;

public final class CancelFeedbackRunnable implements Runnable {

    @Override // java.lang.Runnable
    public final void run() {
        AppFeedback.INSTANCE.dismissCurrent();
    }
}
