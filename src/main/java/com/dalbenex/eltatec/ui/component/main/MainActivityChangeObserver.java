/*
 * LiveData observer that casts each emitted value to the type its handler expects and passes it to
 * one MainActivity method, chosen by variant.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.lifecycle.Observer;

import com.dalbenex.eltatec.data.model.User;
import com.dalbenex.eltatec.ui.component.login.LoginFormState;
import com.dalbenex.eltatec.ui.component.login.LoginResult;

/** Forwards an observed value to the MainActivity handler selected by {@code variant}. */
public final class MainActivityChangeObserver implements Observer {
    public final int variant;
    public final MainActivity activity;

    public MainActivityChangeObserver(MainActivity mainActivity, int variant) {
        this.variant = variant;
        this.activity = mainActivity;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        // Variants 3 and 4 both go to onSignOutRequested, and every unmatched value, 11 and above
        // or negative, goes to onRtcTokenRenewed. A value of a type other than the one the case
        // expects throws ClassCastException in the cast before the handler runs. For example,
        // variant 1 receiving a Boolean fails at the Integer cast.
        switch (this.variant) {
            case 0:
                this.activity.onTelephonyListenRequested((Boolean) value);
                break;
            case 1:
                this.activity.onChatCommandCode((Integer) value);
                break;
            case 2:
                this.activity.onUserLoaded((User) value);
                break;
            case 3:
                this.activity.onSignOutRequested((Boolean) value);
                break;
            case 4:
                this.activity.onSignOutRequested((Boolean) value);
                break;
            case 5:
                this.activity.onSendSmsResult((Boolean) value);
                break;
            case 6:
                this.activity.onLoginFormState((LoginFormState) value);
                break;
            case 7:
                this.activity.onLoginResult((LoginResult) value);
                break;
            case 8:
                this.activity.onUserLoggedIn((User) value);
                break;
            case 9:
                this.activity.onWelcomeFlagChanged((Boolean) value);
                break;
            case 10:
                this.activity.onRtcTokenReceived((String) value);
                break;
            default:
                this.activity.onRtcTokenRenewed((String) value);
                break;
        }
    }
}
