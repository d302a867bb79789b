/*
 * Dispatches one untyped value to a MainActivity action chosen by route. Each branch casts the
 * value to the type it expects and hands it to the activity, its mainViewModel or its
 * chatViewModel. Routes 0 to 5 and 7 return Unit, route 6 returns what wsSendPeerMessage returns,
 * and any other route returns a Boolean saying whether the message was queued.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState

/**
 * Single-argument callback shared by several [MainActivity] actions; [route] selects which one runs.
 */
class MainCallbackRouter(
    private val activity: MainActivity,
    private val route: Int
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (route) {
            0 -> {
                val action = value as () -> Unit
                activity.runOnUiThread(action)
                return Unit
            }
            1 -> {
                val text = value as String
                activity.setTempText(text)
                return Unit
            }
            2 -> {
                val enabled = value as Boolean
                activity.onLocalVideoMuteClicked(!enabled)
                return Unit
            }
            3 -> {
                val chatType = value as Int
                // Group chats (type 1) target the group's code and need group to be non-null. Any
                // other type targets the contact user's code.
                val targetCodeOrUid = if (activity.mainViewModel.startChat.type == 1) {
                    activity.mainViewModel.startChat.group!!.groupCode
                } else {
                    activity.mainViewModel.startChat.contactUser.userCode
                }
                activity.chatViewModel.startConversation(chatType, targetCodeOrUid)
                return Unit
            }
            4 -> {
                val it = value as Message
                activity.chatViewModel.addMessageItem(it)
                return Unit
            }
            5 -> {
                val subgroup = value as UserGroupResponse
                // Chat state is reset before the subgroup becomes the new group start chat (type
                // 1) and the chat is shown.
                activity.mainViewModel.resetChat()
                activity.mainViewModel.pendingGroups.remove(subgroup)
                activity.mainViewModel.updateStartChat(ChatPresentationState(type = 1, group = subgroup))
                activity.mainViewModel.updateChatMode(1)
                activity.mainViewModel.setChatVisible(true)
                return Unit
            }
            6 -> {
                val content = value as String
                return activity.wsSendPeerMessage(content, activity.chatViewModel.conversation.type, 3)
            }
            7 -> {
                val enabled = value as Boolean
                // The audio call receives true only when the flag is false and a call is active.
                // Outside a call it always receives false.
                activity.onLocalAudioMuteClicked(!enabled && activity.chatViewModel.callState)
                return Unit
            }
            else -> {
                val finalMessage = value as Message
                val textLength = finalMessage.content.length
                // Empty content short-circuits to false without calling enqueueChatMessage, so ""
                // returns false and keeps the draft text.
                val sent = textLength > 0 && activity.enqueueChatMessage(finalMessage)
                if (sent) {
                    activity.setTempText("")
                    // A queued message always clears the draft, but onMessageSent runs only for
                    // non-temporary messages.
                    if (!finalMessage.isTemp) {
                        activity.mainViewModel.onMessageSent()
                    }
                }
                return sent
            }
        }
    }
}
