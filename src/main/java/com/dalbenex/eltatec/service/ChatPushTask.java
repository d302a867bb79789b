/*
 * Runnable that retries a chat push notification by calling
 * ChatPushNotifications.showChatNotification again with the same context, message and chat.
 */
package com.dalbenex.eltatec.service;

import android.content.Context;

import com.igexin.sdk.message.GTNotificationMessage;

public final class ChatPushTask implements Runnable {
    public final /* synthetic */ Context context;
    public final /* synthetic */ GTNotificationMessage message;
    public final /* synthetic */ ChatPushNotifications.Chat chat;
    public final /* synthetic */ int attempts;

    public /* synthetic */ ChatPushTask(Context context, GTNotificationMessage message, ChatPushNotifications.Chat chat, int attempts) {
        this.context = context;
        this.message = message;
        this.chat = chat;
        this.attempts = attempts;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ChatPushNotifications chatPushNotifications = ChatPushNotifications.INSTANCE;
        // Each run passes one fewer attempt, so attempts 3 leads to a call with 2, and the
        // remaining count shrinks by one per retry.
        ChatPushNotifications.showChatNotification(this.context, this.message, this.chat, this.attempts - 1);
    }
}
