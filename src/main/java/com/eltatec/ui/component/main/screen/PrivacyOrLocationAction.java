/*
 * Click actions for two flows, chosen by constructor. The constructor that takes a response and a
 * screen id uses the caller's kind. Kinds 0 and 1 both request more comments through
 * UnreadCommentsScreenKt.loadMoreComments, with status "pending" and the more-pages flag set to
 * true. The constructor that takes a callback and a Context fixes kind 2. That branch navigates to
 * the privacy policy screen when the first flag is false, calls the callback when only the second
 * flag is false, and otherwise opens the system location settings.
 */
package com.eltatec.ui.component.main.screen;

import android.content.Context;
import android.content.Intent;

import com.dalbenex.eltatec.data.model.websocket.ContentListResponse;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PrivacyOrLocationAction implements Function0 {
    // Selects which action invoke() runs.
    public final int kind;
    public final boolean firstFlag;
    /**
     * A ContentListResponse for kinds 0 and 1, or the proceed callback for kind 2. invoke casts it
     * according to kind.
     */
    public final Object payload;
    public final boolean secondFlag;
    public final MainViewModel viewModel;
    /**
     * The screen id String for kinds 0 and 1, or the Context for kind 2.
     */
    public final Object argument;

    public PrivacyOrLocationAction(boolean firstFlag, ContentListResponse response, boolean secondFlag, MainViewModel viewModel, String screenId, int kind) {
        // Any value other than 0 and 1 runs the location branch, which expects payload to be a
        // Function0 and argument to be a Context.
        this.kind = kind;
        this.firstFlag = firstFlag;
        this.payload = response;
        this.secondFlag = secondFlag;
        this.viewModel = viewModel;
        this.argument = screenId;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                ContentListResponse response = (ContentListResponse) this.payload;
                String screenId = (String) this.argument;
                UnreadCommentsScreenKt.loadMoreComments(this.firstFlag, response, this.secondFlag, this.viewModel, "pending", screenId, true);
                return Unit.INSTANCE;
            }
            case 1: {
                ContentListResponse response = (ContentListResponse) this.payload;
                String screenId = (String) this.argument;
                UnreadCommentsScreenKt.loadMoreComments(this.firstFlag, response, this.secondFlag, this.viewModel, "pending", screenId, true);
                return Unit.INSTANCE;
            }
            default: {
                Function0 onProceed = (Function0) this.payload;
                Context context = (Context) this.argument;
                // firstFlag is checked first. When it is false, secondFlag is ignored and only the
                // navigation happens.
                if (!this.firstFlag) {
                    this.viewModel.navigateTo("privacy_policy_screen");
                } else if (!this.secondFlag) {
                    onProceed.invoke();
                } else {
                    // Starts the standard Android location source settings screen, using an intent
                    // built from its action string.
                    context.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                }
                return Unit.INSTANCE;
            }
        }
    }

    public PrivacyOrLocationAction(boolean firstFlag, MainViewModel viewModel, boolean secondFlag, Function0 onProceed, Context context) {
        this.kind = 2;
        this.firstFlag = firstFlag;
        this.viewModel = viewModel;
        this.secondFlag = secondFlag;
        this.payload = onProceed;
        this.argument = context;
    }
}
