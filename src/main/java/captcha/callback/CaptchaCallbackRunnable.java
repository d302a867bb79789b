/*
 * Runnable that, when run, passes its stored message string to its stored Kotlin one-argument
 * callback after reading PnvsCaptchaVerifier.stable. Both switch branches are identical, so the
 * value of kind does not change the outcome.
 */
package captcha.callback;

import com.dalbenex.eltatec.utils.pnvs.PnvsCaptchaVerifier;

import kotlin.jvm.functions.Function1;

public final class CaptchaCallbackRunnable implements Runnable {
    public final int kind;
    public final Function1 callback;
    public final String message;

    public CaptchaCallbackRunnable(int kind, String message, Function1 callback) {
        this.kind = kind;
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String message = this.message;
        Function1 callback = this.callback;
        switch (kind) {
            case 0:
                {
                    // Static read keeps PnvsCaptchaVerifier initialized before the callback runs
                    int stable = PnvsCaptchaVerifier.stable;
                    callback.invoke(message);
                    return;
                }
            // Any kind other than 0 arrives here and performs the same static read and callback
            // call as case 0.
            default:
                {
                    int stable = PnvsCaptchaVerifier.stable;
                    callback.invoke(message);
                    return;
                }
        }
    }
}
