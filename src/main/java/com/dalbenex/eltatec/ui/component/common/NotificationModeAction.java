/*
 * Closes a notification menu and applies one of three NotificationType modes through
 * ChatViewModel, as a no-argument callback. The selector picks MANDATORY, REJECT or DEFAULT. The
 * shared helper sends the mode only when the app's notifications are enabled and otherwise shows a
 * denial message.
 */
package com.dalbenex.eltatec.ui.component.common;

import android.content.Context;

import androidx.compose.runtime.MutableState;
import androidx.core.app.NotificationManagerCompat;

import com.dalbenex.eltatec.R;
import com.dalbenex.eltatec.data.model.NotificationType;
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel;
import com.dalbenex.eltatec.utils.AppFeedback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NotificationModeAction implements Function0 {

    // Chooses which notification mode is applied.
    public final int selector;
    public final Context context;
    public final ChatViewModel model;
    /**
     * Passed as the code argument of setNotificationMode; the constructor names it userId.
     */
    public final String text;
    public final MutableState state;

    /**
     * mode becomes the selector: 0 is MANDATORY, 1 is REJECT, and any other value, negative
     * included, is DEFAULT.
     */
    public NotificationModeAction(Context context, ChatViewModel chatViewModel, String userId,
            MutableState notificationExpanded, int mode) {
        this.selector = mode;
        this.context = context;
        this.model = chatViewModel;
        this.text = userId;
        this.state = notificationExpanded;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0 -> {
                applyNotificationMode(this.context, this.model, this.text, this.state, NotificationType.MANDATORY.getMode());
                return Unit.INSTANCE;
            }
            case 1 -> {
                applyNotificationMode(this.context, this.model, this.text, this.state, NotificationType.REJECT.getMode());
                return Unit.INSTANCE;
            }
            default -> {
                applyNotificationMode(this.context, this.model, this.text, this.state, NotificationType.DEFAULT.getMode());
                return Unit.INSTANCE;
            }
        }
    }

    // Closes the menu first; the mode is only sent while system notifications are enabled.
    private static void applyNotificationMode(Context context, ChatViewModel model, String code, MutableState expanded, int mode) {
        expanded.setValue(false);
        // NotificationManagerCompat is queried on each call, so a change in the system setting
        // applies on the next invocation of the same instance.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            model.setNotificationMode(mode, code);
        } else {
            // In this branch the mode is not sent at all, but the menu still closes because the
            // state was cleared before the check.
            AppFeedback.INSTANCE.showMessage(R.string.notification_denied);
        }
    }
}
