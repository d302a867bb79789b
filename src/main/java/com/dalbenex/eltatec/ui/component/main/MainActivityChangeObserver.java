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
        // The variant fixed at construction picks both the handler and the cast applied to value.
        // A value of another type throws ClassCastException. A null value passes every cast
        // unchanged.
        switch (this.variant) {
            case 0:
                MainActivity.onTelephonyPermissionGranted(this.activity, (Boolean) value);
                break;
            case 1:
                MainActivity.onChatCommandCode(this.activity, (Integer) value);
                break;
            case 2:
                MainActivity.onUserLoaded(this.activity, (User) value);
                break;
            case 3:
                MainActivity.onSignOutFlagChanged(this.activity, (Boolean) value);
                break;
            case 4:
                MainActivity.onSignOutRequested(this.activity, (Boolean) value);
                break;
            case 5:
                MainActivity.onSendSmsResult(this.activity, (Boolean) value);
                break;
            case 6:
                MainActivity.onLoginFormState(this.activity, (LoginFormState) value);
                break;
            case 7:
                MainActivity.onLoginResult(this.activity, (LoginResult) value);
                break;
            case 8:
                MainActivity.onUserLoggedIn(this.activity, (User) value);
                break;
            case 9:
                MainActivity.onWelcomeFlagChanged(this.activity, (Boolean) value);
                break;
            case 10:
                MainActivity.onRtcTokenReceived(this.activity, (String) value);
                break;
            // Any variant outside 0 to 10, including a negative one, ends up here, and value is
            // treated as a renewed token string.
            default:
                MainActivity.onRtcTokenRenewed(this.activity, (String) value);
                break;
        }
    }
}
