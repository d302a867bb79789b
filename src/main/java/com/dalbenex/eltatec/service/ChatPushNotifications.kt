/*
 * Turns a plain notification already showing for a push message into a conversation-style
 * notification. showChatNotification finds the newest active notification whose title and text
 * match the message, crops its large icon into a circular avatar, and publishes a long-lived
 * dynamic shortcut for the chat. It then reposts a MessagingStyle notification under the same tag
 * and id, which replaces the original. If no match is showing yet, it can retry later on the main
 * thread through mainHandler.
 */
package com.dalbenex.eltatec.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.drawable.IconCompat

import com.igexin.sdk.message.GTNotificationMessage
import com.dalbenex.eltatec.R

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object ChatPushNotifications {
    private const val SEPARATOR = ":"
    private const val SHORTCUT_CONVERSATION_PREFIX = "chat"
    private const val SHORTCUT_MAIN_CATEGORY = "msg"

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun getDecodedExtra(intent: Intent, key: String): String {
        // A missing extra yields "", and a value that fails to URL-decode is kept as is; for
        // example "a%20b+c " becomes "a b c".
        return intent.getStringExtra(key)
            ?.let { encoded ->
                runCatching {
                    URLDecoder.decode(encoded, StandardCharsets.UTF_8.name())
                }.getOrDefault(encoded)
            }
            .orEmpty()
            .trim()
    }

    @JvmStatic
    fun showChatNotification(context: Context, msg: GTNotificationMessage, chat: Chat, retryCount: Int) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)!!
        val messageNotifications = notificationManager.activeNotifications
            .filter { notification ->
                val extras = notification.notification.extras
                // Excluding MessagingStyle notifications keeps an already converted notification
                // from matching again.
                extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == msg.title &&
                    extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == msg.content &&
                    extras.getString(Notification.EXTRA_TEMPLATE) != Notification.MessagingStyle::class.java.name
            }

        val latestNotification = messageNotifications
            .maxByOrNull(StatusBarNotification::getPostTime)

        if (latestNotification == null) {
            // The retry runs 100 ms later with the same retryCount; when retryCount is 1 or less
            // the message is left as the plain notification.
            if (retryCount > 1) {
                mainHandler.postDelayed(ChatPushTask(context, msg, chat, retryCount), 100L)
            }
            return
        }

        val originalNotification = latestNotification.notification
        // Without a loadable large icon there is no avatar, so the plain notification is left
        // unchanged.
        val originalLargeIcon = runCatching {
            originalNotification.getLargeIcon()?.loadDrawable(context)?.toBitmap()
        }.getOrNull() ?: return

        // Center-crops to a square: a 120x80 icon gives size 80, and the shader shifts by -20
        // horizontally so the middle 80 columns fill a circle of radius 40.
        val size = minOf(originalLargeIcon.width, originalLargeIcon.height)
        val largeIconBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val shader = BitmapShader(originalLargeIcon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val shaderMatrix = Matrix()
        shaderMatrix.setTranslate(
            -(originalLargeIcon.width - size) / 2f,
            -(originalLargeIcon.height - size) / 2f,
        )
        shader.setLocalMatrix(shaderMatrix)

        val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.shader = shader
        }
        val radius = size / 2f

        Canvas(largeIconBitmap).drawCircle(radius, radius, radius, circlePaint)

        val largeIconCompat = IconCompat.createWithBitmap(largeIconBitmap)
        // The key falls back to the conversation code when the sender code is empty, so the same
        // chat keeps the same Person key.
        val person = Person.Builder()
            .setName(chat.senderName.ifEmpty { msg.title.orEmpty() })
            // setKey 要求稳定，使用发送方用户代码或会话代码。
            .setKey(chat.senderUserCode.ifEmpty { chat.conversationCode })
            .setIcon(largeIconCompat)
            .build()

        val selfPerson = Person.Builder()
            .setName(context.getString(R.string.me))
            .build()

        val style = NotificationCompat.MessagingStyle(selfPerson)
            .setGroupConversation(chat.isGroup)
            .also { messagingStyle ->
                val groupName = chat.groupName.takeIf { chat.isGroup && it.isNotEmpty() }
                if (chat.isGroup && !groupName.isNullOrEmpty()) {
                    messagingStyle.setConversationTitle(groupName)
                }
            }
            .addMessage(msg.content.orEmpty(), latestNotification.postTime, person)

        // 先保存动态快捷方式，让系统把通知归入会话。
        val conversationShortcutId = buildString {
            // For example, a group chat with code g1 gets the id "chat:group:g1".
            append(SHORTCUT_CONVERSATION_PREFIX)
            append(SEPARATOR)
            append(if (chat.isGroup) "group" else "single")
            append(SEPARATOR)
            append(chat.conversationCode)
        }
        val shortcutResult = runCatching {
            ShortcutInfoCompat.Builder(context, conversationShortcutId).apply {
                setShortLabel(
                    if (chat.isGroup && chat.groupName.isNotEmpty()) {
                        chat.groupName
                    } else {
                        // Without a group name, the label is the sender's name, or the app name if
                        // that name is empty.
                        person.name.toString().ifEmpty { context.getString(R.string.app_name) }
                    },
                )
                setLongLived(true)
                setPersons(arrayOf(person))
                setIcon(largeIconCompat)
                // ShortcutInfo requires intents with an action; setAction changes chat.intent
                // itself and returns it.
                setIntents(arrayOf(chat.intent.setAction(Intent.ACTION_MAIN)))
            }.build().also { ShortcutManagerCompat.pushDynamicShortcut(context, it) }
        }.onFailure { error ->
            error.message
        }
        // The shortcut id is attached only if the shortcut was pushed, because the system groups a
        // notification as a conversation only by a matching published shortcut.
        val hasConversationShortcut = shortcutResult.isSuccess
        val groupChannelId = originalNotification.channelId
        // Channel, icons, intents and time are copied from the original so the replacement behaves
        // like it.
        val builder = NotificationCompat.Builder(context, groupChannelId)
            .setSmallIcon(IconCompat.createFromIcon(context, originalNotification.smallIcon)!!)
            .setStyle(style)
            .setCategory(SHORTCUT_MAIN_CATEGORY)
            .setContentIntent(originalNotification.contentIntent)
            .setDeleteIntent(originalNotification.deleteIntent)
            .setWhen(originalNotification.`when`)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .apply {
                if (hasConversationShortcut) {
                    setShortcutId(conversationShortcutId)
                }
            }
        val groupNotification = builder.build()
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return
        }

        // Using the original tag and id replaces the plain notification rather than adding a
        // second one.
        context.getSystemService(NotificationManager::class.java)!!
            .notify(latestNotification.tag, latestNotification.id, groupNotification)
    }

    /**
     * Chat details supplied by the caller; conversationCode is used both in the shortcut id and as
     * the fallback Person key.
     */
    data class Chat(
        val isGroup: Boolean,
        val conversationCode: String,
        val senderUserCode: String,
        val senderName: String,
        val groupName: String,
        val intent: Intent,
    )

}
